/*
 * Declares the kotlinx.serialization data classes that travel as JSON between the server and its
 * clients. Photo, album, audit and server-info shapes mirror the database rows, with every time
 * kept as a string. The feed pages pair a list with PageInfo and a library generation, while the
 * TV and calendar shapes carry reduced views. No behaviour lives here beyond serialization.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * Times are the stored ISO-8601 strings. captureTime is null when unknown, and trashedAt is null
 * while the photo is not in the trash.
 */
@Serializable
data class PhotoDto(
    val id: Int, val userId: Int, val displayName: String,
    val originalFilename: String, val fileSize: Long, val sha256: String,
    val captureTime: String?, val uploadTime: String,
    val latitude: Double?, val longitude: Double?, val locationName: String?, val cameraModel: String?,
    val tags: List<String>,
    val thumbUrl: String, val mediaUrl: String, val screenUrl: String,
    val isVideo: Boolean, val isTrashed: Boolean, val trashedAt: String?,
)

@Serializable
data class TvAlbumDto(val albumId: Int, val albumName: String, val userName: String, val photoCount: Int, val coverUrl: String?)

@Serializable
data class TvMediaDto(
    val id: Int, val thumbUrl: String, val screenUrl: String, val isVideo: Boolean,
    val captureTime: String?, val userName: String, val albumName: String,
)

@Serializable
data class TvMediaPage(val media: List<TvMediaDto>, val total: Long)

@Serializable
data class CalendarDto(val years: List<CalendarYear>)

@Serializable
data class CalendarYear(val year: Int, val months: List<CalendarMonth>)

@Serializable
data class CalendarMonth(val month: Int, val days: List<Int>)

/**
 * nextCursor defaults to null, so a payload may omit it on the last page.
 */
@Serializable
data class PageInfo(val limit: Int, val hasNext: Boolean, val nextCursor: String? = null, val total: Long)

@Serializable
data class PhotoIdPage(val photoIds: List<Int>, val pageInfo: PageInfo, val generation: Long)

/**
 * Unlike the paged shapes, generation is nullable here, so an index can be sent without one.
 */
@Serializable
data class PhotoIndexDto(val generation: Long?, val photoIds: List<Int>)

@Serializable
data class PhotoPage(val photos: List<PhotoDto>, val pageInfo: PageInfo, val generation: Long)

@Serializable
data class ServerInfoDto(val serverId: String, val passwordRequired: Boolean, val tvEnabled: Boolean)

@Serializable
data class AlbumDto(val id: Int, val userId: Int, val name: String, val coverPhotoId: Int?, val createdAt: String)

@Serializable
data class AuditEntryDto(val id: Int, val userId: Int?, val action: String, val detail: String, val createdAt: String)

/** A background folder scan; [state] is `running`, `done` or `failed`. */
@Serializable
data class ScanJobDto(val jobId: String, val state: String, val imported: Int, val skipped: Int)
