/*
 * Turns one file on disk into a photo row for a user. It hashes the bytes and gives up when that
 * user already has the hash. Otherwise it reads EXIF data when it can and stores capture time, GPS
 * position and camera model next to name, size and hash. The file is not moved, and the caller's
 * filepath is stored as given.
 */
package com.elvaro.photobackup.server.service

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.Metadata
import com.drew.metadata.exif.*
import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.*
import java.io.*
import java.security.*
import java.util.HexFormat

interface PhotoImporter {
    /** The new photo, or null when the owner already has a photo with the same bytes. */
    fun import(userId: Int, file: File, filepath: String): PhotoDto?
}

class DefaultPhotoImporter(
    private val photoRepo: PhotoRepository,
    private val tagRepo: TagRepository,
) : PhotoImporter {

    override fun import(userId: Int, file: File, filepath: String): PhotoDto? {
        val sha256 = sha256(file)
        // Duplicates are per owner: the same bytes under another user still import.
        if (photoRepo.findBySha256(userId, sha256) != null) return null
        // A file the reader cannot parse, such as a video it does not know, gives null metadata,
        // so it imports with empty EXIF fields instead of failing.
        val metadata = runCatching { ImageMetadataReader.readMetadata(file) }.getOrNull()
        val location = metadata?.getFirstDirectoryOfType(GpsDirectory::class.java)?.geoLocation
        return photoRepo.insert(
            NewPhoto(
                userId = userId,
                filepath = filepath,
                originalFilename = file.name,
                fileSize = file.length(),
                sha256 = sha256,
                captureTime = metadata?.captureTime(),
                latitude = location?.latitude,
                longitude = location?.longitude,
                locationName = null,
                cameraModel = metadata?.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
                    ?.getString(ExifDirectoryBase.TAG_MODEL)?.trim(),
                isVideo = file.extension.lowercase() in VIDEO_EXTENSIONS,
            ),
        )
    }

    /** EXIF's original date (`yyyy:MM:dd HH:mm:ss`) as `yyyy-MM-ddTHH:mm:ss`, or null. */
    private fun Metadata.captureTime(): String? {
        val raw = getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
            ?.getString(ExifDirectoryBase.TAG_DATETIME_ORIGINAL) ?: return null
        // Example: ' 2023:07:14 10:20:30 ' trims and splits into '2023:07:14' and '10:20:30',
        // giving '2023-07-14T10:20:30'; any other shape, or extra text, gives null.
        val (date, time) = EXIF_TIME.matchEntire(raw.trim())?.destructured ?: return null
        // Only the date group has its colons replaced, so the time keeps its own.
        return "${date.replace(':', '-')}T$time"
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Streams the file through the digest, so it is never held in memory whole.
        DigestInputStream(file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        return HexFormat.of().formatHex(digest.digest())
    }

    private companion object {
        val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "3gp", "avi", "mkv", "webm")
        val EXIF_TIME = Regex("""(\d{4}:\d{2}:\d{2}) (\d{2}:\d{2}:\d{2})""")
    }
}
