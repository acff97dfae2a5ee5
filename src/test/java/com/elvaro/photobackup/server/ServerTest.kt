/*
 * End-to-end checks of server-wide behaviour: the password gate, request ids, schema migrations,
 * profiles, uploads with EXIF and duplicate refusal, and the folder scan as a background job.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.communication.model.*
import com.elvaro.photobackup.server.db.*
import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.statements.StatementType
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class ServerTest {

    @Test
    fun `password gate closes the API but not discovery`() = serverTest({ copy(password = "pw") }) {
        val refused = get("users")
        assertStatus(401, refused)
        // Refusals use the problem+json type, while the discovery document stays open and says a
        // password is needed.
        assertEquals("application/problem+json", refused.headers["Content-Type"])
        assertTrue(read<ServerInfoDto>("/api/v2").passwordRequired)
        assertStatus(200, get("users") { header("X-Server-Password", "pw") })
    }

    @Test
    fun `every response carries the request id, the client's own when given`() = serverTest {
        // A leading slash escapes the /api/v2/ base, and redirects are not followed, so the answer
        // for the root itself is seen.
        val echoed = config { followRedirects = false }.get("/") { header("X-Request-ID", "abc") }
        assertEquals("abc", echoed.headers["X-Request-ID"])
        assertEquals("/app/", echoed.headers["Location"])
        // Without an id from the client, the server makes one.
        assertTrue(get("/app/").headers["X-Request-ID"]!!.isNotBlank())
    }

    @Test
    fun `a fresh database is stamped while an existing one runs the pending steps`() {
        DefaultDatabaseProvider.connect(createTempDirectory().resolve("test.db").toFile())
        val steps = listOf(Migration(1, "add notes") { exec("CREATE TABLE notes (text TEXT)") })
        DefaultDatabaseProvider.writeTransaction {
            with(SchemaMigrations) {
                assertFalse(isFresh())
                // A fresh migrate stamps user_version 1.
                migrate(fresh = true, steps)
                assertEquals(1, userVersion())
                exec("PRAGMA user_version = 0", explicitStatementType = StatementType.OTHER)
                migrate(fresh = false, steps)
                assertEquals(1, userVersion())
                // The notes table exists, so the pending step ran.
                assertTrue(exec("SELECT name FROM sqlite_master WHERE name = 'notes'") { it.next() }!!)
            }
        }
    }

    @Test
    fun `profiles are created and listed, a blank name refused`() = serverTest { root ->
        createUser("Ana")
        createUser("Ben")
        // Ids start at 1 on the fresh database, and each profile gets its storage folder.
        assertEquals(listOf(PhotoOwner(1, "Ana"), PhotoOwner(2, "Ben")), read("users"))
        assertTrue(File(root, "storage/2").isDirectory)
        // A name of only whitespace counts as blank.
        assertStatus(422, postJson("users", """{"displayName":" "}"""))
        // The server id reported by discovery is the one kept in server-id.
        assertEquals(read<ServerInfoDto>("/api/v2").serverId, File(root, "server-id").readText())
    }

    @Test
    fun `upload reads EXIF, tells videos and refuses duplicates`() = serverTest { root ->
        val ana = createUser("Ana")
        val exifJpeg = javaClass.getResource("/exif.jpg")!!.readBytes()
        val exif = read<PhotoDto>("photos/${uploadPhoto(ana, exifJpeg)}")
        // Date, model and latitude come from the EXIF in the test resource, the latitude matched
        // to 1e-4.
        assertEquals(listOf("2023-07-14T10:20:30", "Pixel 8"), listOf(exif.captureTime, exif.cameraModel))
        assertEquals(48.8584, exif.latitude!!, 1e-4)
        assertNull(read<PhotoDto>("photos/${uploadPhoto(ana, jpeg(8, 8))}").captureTime)
        assertTrue(read<PhotoDto>("photos/${uploadPhoto(ana, byteArrayOf(1), "clip.mp4")}").isVideo)
        // The same bytes under a new name answer 409 and, as the next check shows, leave no file.
        assertStatus(409, upload(ana, "again.jpg", exifJpeg))
        // The second a.jpg is stored as a_1.jpg.
        assertEquals(setOf("a.jpg", "a_1.jpg", "clip.mp4"), File(root, "storage/$ana").list()!!.toSet())
        // An unknown user answers 404.
        assertStatus(404, upload(9, "x.jpg", jpeg(8, 8)))
    }

    @Test
    fun `a scan imports hand-copied files once and skips duplicates`() = serverTest { root ->
        val ana = createUser("Ana")
        File(root, "storage/$ana/trip").mkdirs()
        // x.jpg and y.jpg have equal bytes and .z.jpg is hidden, so the scan gives one import, one
        // skip and one file ignored.
        listOf("trip/x.jpg", "y.jpg", ".z.jpg").forEach { File(root, "storage/$ana/$it").writeBytes(jpeg(8, 8)) }
        suspend fun scan(): ScanJobDto {
            var job = Json.decodeFromString<ScanJobDto>(post("scan").bodyAsText())
            // Polls until the worker replaces the running state.
            while (job.state == "running") job = read("scan/${job.jobId}")
            return job
        }
        assertEquals(listOf("done", 1, 1), scan().let { listOf(it.state, it.imported, it.skipped) })
        // A second scan imports nothing: the imported path is already known, and the other file is
        // still a duplicate.
        assertEquals(0, scan().imported)
        assertEquals(1, read<PhotoPage>("users/$ana/photos").pageInfo.total)
    }
}
