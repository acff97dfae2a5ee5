package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.*

interface TvRepository {
    fun albumSummaries(): List<TvAlbumDto>
    fun albumSummary(albumIdVal: Int): TvAlbumDto?
    fun albumMedia(albumIdVal: Int, limit: Int, offset: Int): List<TvMediaDto>
    fun shuffledMedia(limit: Int): List<TvMediaDto>
    fun albumMediaCount(albumIdVal: Int): Long
    fun albumMediaFile(photoIdVal: Int): TvMediaFile?
}
