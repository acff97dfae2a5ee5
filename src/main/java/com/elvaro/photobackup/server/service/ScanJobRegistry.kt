/*
 * Runs scans on background threads and keeps their status in memory by job id. start returns the
 * job while it is still running, and callers poll get until the worker thread replaces the entry
 * with a done or failed copy.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.ScanJobDto
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object ScanJobRegistry {
    private val jobs = ConcurrentHashMap<String, ScanJobDto>()

    fun start(work: () -> Pair<Int, Int>): ScanJobDto {
        val job = ScanJobDto(UUID.randomUUID().toString(), "running", 0, 0)
        // Stored before the thread starts, so get finds the job at once.
        jobs[job.jobId] = job
        thread {
            // Any exception marks the job failed and leaves both counts at 0.
            jobs[job.jobId] = runCatching { work() }.fold(
                { (imported, skipped) -> job.copy(state = "done", imported = imported, skipped = skipped) },
                { job.copy(state = "failed") },
            )
        }
        return job
    }

    fun get(jobId: String): ScanJobDto? = jobs[jobId]
}
