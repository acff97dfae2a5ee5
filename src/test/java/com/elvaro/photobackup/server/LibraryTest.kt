/*
 * End-to-end checks of library features through the HTTP API: the feed's paging, sorting and
 * filters, the calendar and photo index, media sizes, the trash, albums, tags and the TV
 * endpoints. Most tests build one library of three photos, whose capture times are written
 * straight into the database, and one video without a time. They then compare JSON answers.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.communication.model.*
import io.ktor.client.HttpClient
import io.ktor.client.request.*
import io.ktor.client.statement.readRawBytes
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.*

class LibraryTest {

    /** Three photos taken 2023-07-14, 2024-03-05 and 2024-03-09, and a video without a capture time. */
    private suspend fun HttpClient.library(userId: Int): List<Int> =
        listOf("2023-07-14T10:00:00", "2024-03-05T08:00:00", "2024-03-09T18:00:00").mapIndexed { i, time ->
            uploadPhoto(userId, jpeg(8, 8, i * 0x555555)).also { setCaptureTime(it, time) }
        } + uploadPhoto(userId, byteArrayOf(1), "v.mp4")

    @Test
    fun `feed pages, sorts and filters, and calendar and index follow it`() = serverTest {
        val ana = createUser("Ana")
        val ben = createUser("Ben")
        // p1 to p3 are in capture order; each JPEG has its own fill colour, so the duplicate check
        // lets all three in.
        val (p1, p2, p3, video) = library(ana)
        suspend fun ids(query: String, profileId: Int? = null) =
            read<PhotoIdPage>("users/$ana/photos?view=ids&$query", profileId).photoIds

        val first = read<PhotoPage>("users/$ana/photos?limit=3")
        val last = read<PhotoPage>("users/$ana/photos?limit=3&cursor=${first.pageInfo.nextCursor}")
        // Newest capture first, with the video, which has no capture time, at the end; the cursor
        // from a page of 3 gives the one left.
        assertEquals(listOf(p3, p2, p1, video), (first.photos + last.photos).map { it.id })
        // hasNext is true only on the first page, and total counts all 4.
        assertEquals(listOf(true, false, 4L), listOf(first.pageInfo.hasNext, last.pageInfo.hasNext, last.pageInfo.total))
        assertEquals(listOf(p1, p2, p3, video), ids("sort=captureTime:asc"))
        assertStatus(422, get("users/$ana/photos?sort=size"))
        assertEquals(listOf(p3, p2), ids("year=2024&month=3"))
        // day matches the day of the month on its own: only p2 was taken on a 5th.
        assertEquals(listOf(p2), ids("day=05"))
        // Both ends of the date range are inclusive.
        assertEquals(listOf(p2, p1), ids("startDate=2023-07-14&endDate=2024-03-05"))
        assertEquals(listOf(video), ids("mediaType=videos"))
        assertEquals(emptyList(), ids("contributor=$ben"))

        // Another profile sees only album members.
        assertEquals(emptyList(), ids("", ben))
        // Adding p2 to the first user's album makes it, and only it, visible to the second
        // profile.
        put("albums/${createAlbum(ana, "Shared").id}/photos/$p2")
        assertEquals(listOf(p2), ids("", ben))
        // Vary names Profile-Id with or without the header, so a cache keeps the views apart.
        assertEquals("Profile-Id", get("users/$ana/photos") { header("Profile-Id", ben) }.headers["Vary"])
        assertEquals("Profile-Id", get("users/$ana/photos").headers["Vary"])

        // Years, months and days come in ascending order; the video has no capture time and is
        // absent.
        val months = listOf(CalendarYear(2023, listOf(CalendarMonth(7, listOf(14)))), CalendarYear(2024, listOf(CalendarMonth(3, listOf(5, 9)))))
        assertEquals(CalendarDto(months), read("users/$ana/photos/calendar"))
        // The index's first value is 4 after the four uploads and becomes 5 once the delete
        // trashes p1, which leaves the list.
        assertEquals(PhotoIndexDto(4, listOf(p1, p2, p3, video)), read("users/$ana/photo-index"))
        delete("photos/$p1")
        assertEquals(PhotoIndexDto(5, listOf(p2, p3, video)), read("users/$ana/photo-index"))
        assertStatus(400, get("users/x/photo-index"))
    }

    @Test
    fun `media urls answer with images of the right size`() = serverTest {
        val ana = createUser("Ana")
        // A 2000x1000 JPEG: the thumbnail fits 320 and the screen copy 1920 on the long edge,
        // while the media URL serves the original.
        val photo = read<PhotoDto>("photos/${uploadPhoto(ana, jpeg(2000, 1000))}")
        suspend fun size(url: String) = ImageIO.read(get(url).readRawBytes().inputStream()).let { it.width to it.height }
        assertEquals(listOf(320 to 160, 1920 to 960, 2000 to 1000), listOf(photo.thumbUrl, photo.screenUrl, photo.mediaUrl).map { size(it) })
        val video = read<PhotoDto>("photos/${uploadPhoto(ana, byteArrayOf(7), "v.mp4")}")
        // The one-byte video cannot be decoded, so it has no thumbnail, yet its screen URL returns
        // its own bytes.
        assertStatus(404, get(video.thumbUrl))
        assertEquals(listOf<Byte>(7), get(video.screenUrl).readRawBytes().toList())
        assertStatus(404, get("photos/99"))
    }

    @Test
    fun `trash hides a photo until restore, and emptying it removes rows and files`() =
        serverTest({ copy(hardDeleteEnabled = true) }) { root ->
            val ana = createUser("Ana")
            val photo = uploadPhoto(ana, jpeg(400, 300))
            get("photos/$photo/thumbnail")
            // Delete only trashes the photo: it leaves the feed and shows in the trash with a
            // time.
            assertStatus(204, delete("photos/$photo"))
            assertEquals(0, read<PhotoPage>("users/$ana/photos").photos.size)
            val trashed = read<PhotoPage>("users/$ana/trash").photos.single()
            assertTrue(trashed.isTrashed && trashed.trashedAt != null)
            assertStatus(204, post("photos/$photo/restore"))
            assertEquals(1, read<PhotoPage>("users/$ana/photos").photos.size)
            delete("photos/$photo")
            // With hard delete enabled, emptying the trash removes the row, the stored a.jpg and
            // the cached copy.
            assertStatus(204, delete("users/$ana/trash"))
            assertStatus(404, get("photos/$photo"))
            assertFalse(File(root, "storage/$ana/a.jpg").exists())
            assertEquals(0, File(root, "storage/.screen").list()!!.size)
        }

    @Test
    fun `emptying the trash and the TV API are off when turned off`() = serverTest({ copy(tvEnabled = false) }) {
        // Only tvEnabled is changed here, so this 403 depends on the default configuration.
        assertStatus(403, delete("users/${createUser("Ana")}/trash"))
        assertStatus(404, get("/tv/albums"))
    }

    @Test
    fun `an album pages its photos with the owner's generation`() = serverTest {
        val ana = createUser("Ana")
        val photos = library(ana).take(2)
        val album = createAlbum(ana, "Trip")
        // Each add answers 204; an unknown photo gives 404 and a blank album name 422.
        photos.forEach { assertStatus(204, put("albums/${album.id}/photos/$it")) }
        assertStatus(404, put("albums/${album.id}/photos/99"))
        assertStatus(422, postJson("users/$ana/albums", """{"name":""}"""))
        assertEquals(listOf(album), read<List<AlbumDto>>("users/$ana/albums"))
        val page = read<PhotoIdPage>("albums/${album.id}/photos?view=ids")
        // The album lists newest first and carries its owner's generation, 4 after the four
        // uploads.
        assertEquals(listOf(photos.reversed(), 4L), listOf(page.photoIds, page.generation))
    }

    @Test
    fun `tags label photos, feed them and are audited`() = serverTest {
        val ana = createUser("Ana")
        val (p1, p2, p3) = library(ana)
        listOf(p1, p2).forEach { put("photos/$it/tags/sea") }
        put("photos/$p3/tags/city")
        assertEquals(listOf("sea"), read<PhotoDto>("photos/$p1").tags)
        assertEquals(listOf("city", "sea"), read<List<String>>("users/$ana/tags"))
        assertEquals(listOf(p2, p1), read<PhotoIdPage>("users/$ana/tags/sea/photos?view=ids").photoIds)
        assertEquals("Profile-Id", get("users/$ana/tags/sea/photos").headers["Vary"])
        delete("photos/$p1/tags/sea")
        assertEquals(listOf(p2), read<PhotoIdPage>("users/$ana/photos?view=ids&tag=sea").photoIds)
        assertStatus(404, put("photos/99/tags/sea"))
        // The audit log lists newest first, so the removal comes before the last add.
        val audit = read<List<AuditEntryDto>>("audit?limit=2").map { it.action to it.detail }
        assertEquals(listOf("tag.remove" to "photo $p1: sea", "tag.add" to "photo $p3: city"), audit)
    }

    @Test
    fun `the TV sees albums' live members with their covers`() = serverTest {
        val ana = createUser("Ana")
        val (p1, p2, p3, loose) = library(ana)
        val covered = createAlbum(ana, "Covered", coverPhotoId = p2)
        listOf(p1, p2).forEach { put("albums/${covered.id}/photos/$it") }
        val empty = createAlbum(ana, "Empty")
        val both = createAlbum(ana, "Both")
        listOf(p2, p3).forEach { put("albums/${both.id}/photos/$it") }
        // p2 goes to the trash, so TV counts and covers must skip it.
        delete("photos/$p2")

        val albums = read<List<TvAlbumDto>>("/tv/albums")
        // Newest album first; Both and Covered keep one live member each.
        assertEquals(listOf(both.id to 1, empty.id to 0, covered.id to 1), albums.map { it.albumId to it.photoCount })
        // Covered's chosen cover p2 is trashed, so its cover falls back to p1; the empty album has
        // none.
        assertEquals(listOf("/tv/media/$p3/thumbnail", null, "/tv/media/$p1/thumbnail"), albums.map { it.coverUrl })
        assertEquals(albums[2], read("/tv/albums/${covered.id}"))
        assertStatus(404, get("/tv/albums/99"))

        put("albums/${both.id}/photos/$p1")
        val pages = (0..1).map { read<TvMediaPage>("/tv/albums/${both.id}/media?limit=1&offset=$it") }
        // After p1 joins, one-item pages at offsets 0 and 1 give p1 then p3, from a total of 2.
        assertEquals(listOf(p1, p3, 2L), pages.map { it.media.single().id } + pages[0].total)
        assertEquals(setOf(p1, p3), read<List<TvMediaDto>>("/tv/shuffle").map { it.id }.toSet())
        assertStatus(200, get("/tv/media/$p1/thumbnail"))
        // The trashed p2 and the video that is in no album are hidden from the TV.
        listOf(p2, loose).forEach { assertStatus(404, get("/tv/media/$it/screen")) }
    }
}
