/*
 * Builds relative URL strings for a photo's thumbnail, original and screen copy under the main
 * API, and for its thumbnail and screen copy under the TV API. Each builder reads version through
 * suffix at call time, so changing version affects every URL built after the change.
 */
package com.elvaro.photobackup.server.db

/**
 * Canonical media URLs, built in one place so every endpoint agrees.
 *
 * Each URL carries a `?v=<version>` cache-buster (see [version]) when a
 * version is set; otherwise the URLs are unversioned.
 */
object MediaUrls {
    /** Cache-busting version appended to every URL. Empty → unversioned URLs. */
    @Volatile
    var version: String = ""

    /**
     * A blank version, including one that is only whitespace, adds nothing; a version of 7 turns
     * photo 42's TV thumbnail into /tv/media/42/thumbnail?v=7.
     */
    private fun suffix(): String = if (version.isBlank()) "" else "?v=$version"

    /** `GET /photos/{id}/thumbnail` — thumbnail. */
    fun thumbnail(photoId: Int): String = "/api/v2/photos/$photoId/thumbnail${suffix()}"

    /** `GET /photos/{id}/content` — original bytes. */
    fun content(photoId: Int): String = "/api/v2/photos/$photoId/content${suffix()}"

    /** `GET /photos/{id}/screen` — a screen-sized copy for full-screen viewing. */
    fun screen(photoId: Int): String = "/api/v2/photos/$photoId/screen${suffix()}"

    /** `GET /tv/media/{id}/thumbnail` — the TV read API's thumbnail. */
    fun tvThumbnail(photoId: Int): String = "/tv/media/$photoId/thumbnail${suffix()}"

    /** `GET /tv/media/{id}/screen` — the TV read API's screen copy. */
    fun tvScreen(photoId: Int): String = "/tv/media/$photoId/screen${suffix()}"
}
