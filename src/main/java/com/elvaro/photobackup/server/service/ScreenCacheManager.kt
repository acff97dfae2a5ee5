/*
 * Keeps scaled JPEG copies of images in one folder, bounded in size. init must run first to set
 * the folder and the byte limit. scaled then serves a cached copy, or renders one and trims the
 * folder, using file modification times as the record of use. evict removes every size cached for
 * one hash.
 */
package com.elvaro.photobackup.server.service

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.*

object ScreenCacheManager {
    const val THUMBNAIL_EDGE = 320
    const val SCREEN_EDGE = 1920

    private lateinit var dir: File
    private var maxBytes = 0L

    fun init(dir: File, maxMb: Int) {
        this.dir = dir.apply { mkdirs() }
        // Multiplies in Long, so 4096 MB gives 4294967296 bytes instead of overflowing Int.
        maxBytes = maxMb * 1024L * 1024L
    }

    /** [source] fit into [maxEdge] (never upscaled), cached as `<sha256>_<maxEdge>.jpg`; null when unreadable. */
    @Synchronized
    fun scaled(source: File, sha256: String, maxEdge: Int): File? {
        val cached = File(dir, "${sha256}_$maxEdge.jpg")
        // Touching the time on a hit marks the copy as recently used for trim.
        if (cached.isFile) return cached.apply { setLastModified(System.currentTimeMillis()) }
        val image = runCatching { ImageIO.read(source) }.getOrNull() ?: return null
        // Example: 2000x1000 with maxEdge 320 gives scale 0.16 and 320x160; a 200x100 image keeps
        // scale 1.0 and its size.
        val scale = minOf(1.0, maxEdge.toDouble() / max(image.width, image.height))
        // max(1, …) keeps a very thin image from rounding to zero pixels, as 5000x1 at 320 would.
        val width = max(1, (image.width * scale).roundToInt())
        val height = max(1, (image.height * scale).roundToInt())
        val copy = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        copy.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image, 0, 0, width, height, null)
            dispose()
        }
        ImageIO.write(copy, "jpg", cached)
        trim()
        return cached
    }

    fun evict(sha256: String) {
        // The underscore limits the match to the sizes of this hash.
        dir.listFiles { file -> file.name.startsWith("${sha256}_") }?.forEach { it.delete() }
    }

    /** Deletes the least recently used copies while the folder is too big. */
    private fun trim() {
        // Oldest first; the copy just written has the newest time, so it is the last to go.
        val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxBytes) break
            total -= file.length()
            file.delete()
        }
    }
}
