/*
 * Stores and reads albums and their photo memberships through DatabaseProvider transactions,
 * turning Albums rows into AlbumDto.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AlbumDto
import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.jdbc.*

interface AlbumRepository {
    fun albumsOf(userId: Int): List<AlbumDto>
    fun get(albumId: Int): AlbumDto?
    fun create(userId: Int, name: String, coverPhotoId: Int?): AlbumDto
    fun addPhoto(albumId: Int, photoId: Int)
}

class ExposedAlbumRepository(
    private val dbProvider: DatabaseProvider,
    private val tagRepo: TagRepository,
) : AlbumRepository {

    /**
     * Albums come back in ascending id order, and an unknown user yields an empty list.
     */
    override fun albumsOf(userId: Int): List<AlbumDto> = dbProvider.readTransaction {
        Albums.selectAll().where { Albums.userId eq userId }.orderBy(Albums.id).map { it.toAlbumDto() }
    }

    override fun get(albumId: Int): AlbumDto? = dbProvider.readTransaction {
        Albums.selectAll().where { Albums.id eq albumId }.firstOrNull()?.toAlbumDto()
    }

    override fun create(userId: Int, name: String, coverPhotoId: Int?): AlbumDto = dbProvider.writeTransaction {
        // The timestamp is taken once, so the returned AlbumDto matches the stored row exactly.
        val createdAt = nowIso()
        val id = Albums.insertAndGetId {
            it[Albums.userId] = userId
            it[Albums.name] = name
            it[Albums.createdAt] = createdAt
            it[Albums.coverPhotoId] = coverPhotoId
        }
        AlbumDto(id.value, userId, name, coverPhotoId, createdAt)
    }

    override fun addPhoto(albumId: Int, photoId: Int) {
        dbProvider.writeTransaction {
            // AlbumPhotos uses the pair as its primary key, so adding a photo that is already in
            // the album is ignored instead of failing.
            AlbumPhotos.insertIgnore { it[AlbumPhotos.albumId] = albumId; it[AlbumPhotos.photoId] = photoId }
        }
    }

    /**
     * Unwraps the EntityID columns to plain ints; a missing cover stays null.
     */
    private fun ResultRow.toAlbumDto() =
        AlbumDto(this[Albums.id].value, this[Albums.userId].value, this[Albums.name], this[Albums.coverPhotoId]?.value, this[Albums.createdAt])
}
