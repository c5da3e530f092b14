package com.daltanor.ingest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * [k] é a chave do job em [SyncOrchestrator.jobs]; o [block] informa o id do run
 * via callback `setRunId`, que registra o job em [SyncOrchestrator.jobsByRun].
 * Ao terminar, remove os dois registros e chama [onDone] com o resultado.
 */
internal suspend fun CoroutineScope.syncOrchestratorLaunchJob(
    orchestrator: SyncOrchestrator,
    k: String,
    onDone: (Result<Unit>) -> Unit,
    block: suspend (setRunId: (Long) -> Unit) -> Unit,
) {
    // Stays null if the block fails before reporting a run id; then there is no jobsByRun entry to
    // remove.
    var runId: Long? = null
    val job = coroutineContext[Job]!!
    val result =
        runCatching {
            block { id -> runId = id; orchestrator.jobsByRun[id] = job }
        }
    // The two-argument remove drops the entry only if it still maps to this job, so a newer job
    // under the same key or run survives.
    runId?.let { orchestrator.jobsByRun.remove(it, job) }
    orchestrator.jobs.remove(k, job)
    onDone(result)
}
