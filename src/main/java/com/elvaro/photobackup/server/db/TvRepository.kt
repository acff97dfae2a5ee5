/*
 * Declares the queries the TV routes use: album summaries, paged or shuffled media, counts, and
 * the original file behind a TV media id.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.*

interface TvRepository {
    fun albumSummaries(): List<TvAlbumDto>
    fun albumSummary(albumId: Int): TvAlbumDto?
    fun albumMedia(albumId: Int, limit: Int, offset: Int): List<TvMediaDto>
    fun shuffledMedia(limit: Int): List<TvMediaDto>
    fun albumMediaCount(albumId: Int): Long
    fun albumMediaFile(photoId: Int): TvMediaFile?
}
