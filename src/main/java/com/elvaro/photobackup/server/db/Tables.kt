/*
 * Defines the Exposed tables for users, photos, albums, album memberships, tags and the audit log.
 * It also defines small value types passed between repositories and routes. Times are kept as text
 * in nowIso's format, and the feed queries read capture times by character position.
 */
package com.elvaro.photobackup.server.db

import kotlinx.serialization.Serializable
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Times are stored as ISO-8601 strings; this is "now" in that form. */
fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

object Users : IntIdTable("users") {
    val displayName = text("display_name")
    // Starts at 0 for a new user, and bumpGeneration increments it in SQL.
    val generation = long("generation").default(0)
}

object Photos : IntIdTable("photos") {
    val userId = reference("user_id", Users)
    /** Relative to the owner's folder `<root>/storage/<userId>`. */
    val filepath = text("filepath")
    val originalFilename = text("original_filename")
    val fileSize = long("file_size")
    /**
     * Sized for a SHA-256 digest written as 64 hex characters.
     */
    val sha256 = varchar("sha256", 64)
    /**
     * Null when no capture time is known. Feed queries cut year, month and day out of this text by
     * position, so it must start with YYYY-MM-DD.
     */
    val captureTime = text("capture_time").nullable()
    val uploadTime = text("upload_time")
    val latitude = double("latitude").nullable()
    val longitude = double("longitude").nullable()
    val locationName = text("location_name").nullable()
    val cameraModel = text("camera_model").nullable()
    val isVideo = bool("is_video")
    val isTrashed = bool("is_trashed").default(false)
    val trashedAt = text("trashed_at").nullable()
}

object Albums : IntIdTable("albums") {
    val userId = reference("user_id", Users)
    val name = text("name")
    val createdAt = text("created_at")
    val coverPhotoId = optReference("cover_photo_id", Photos)
}

object AlbumPhotos : Table("album_photos") {
    val albumId = reference("album_id", Albums)
    val photoId = reference("photo_id", Photos)
    /**
     * The composite key makes each membership unique, which insertIgnore in ExposedAlbumRepository
     * relies on.
     */
    override val primaryKey = PrimaryKey(albumId, photoId)
}

object PhotoTags : Table("photo_tags") {
    val photoId = reference("photo_id", Photos)
    val name = text("name")
    /**
     * A photo carries each tag name at most once.
     */
    override val primaryKey = PrimaryKey(photoId, name)
}

object AuditLog : IntIdTable("audit_log") {
    /**
     * A plain integer rather than a reference, so an entry needs no matching Users row.
     */
    val userId = integer("user_id").nullable()
    val action = text("action")
    val detail = text("detail")
    val createdAt = text("created_at")
}

@Serializable
data class PhotoOwner(val id: Int, val displayName: String)

data class NewPhoto(
    val userId: Int, val filepath: String, val originalFilename: String, val fileSize: Long, val sha256: String,
    val captureTime: String?, val latitude: Double?, val longitude: Double?,
    val locationName: String?, val cameraModel: String?, val isVideo: Boolean,
)

/** Where a photo's original lies: `<root>/storage/<ownerId>/<filepath>`. */
data class TvMediaFile(val ownerId: Int, val filepath: String, val sha256: String, val isVideo: Boolean) {
    /**
     * Resolves the path against rootDir without checking that the file exists.
     */
    fun fileIn(rootDir: File) = File(rootDir, "storage/$ownerId/$filepath")
}
