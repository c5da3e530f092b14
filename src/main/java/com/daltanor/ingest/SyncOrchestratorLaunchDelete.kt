package com.daltanor.ingest

import kotlinx.coroutines.Job

/**
 * Aguarda os jobs em execução do provedor terminarem, então remove o provedor
 * do banco e faz callback de sucesso/falha.
 */
internal suspend fun syncOrchestratorLaunchDelete(
    orchestrator: SyncOrchestrator,
    providerId: Long,
    running: List<Job>,
    onDone: (Result<Unit>) -> Unit,
) {
    onDone(
        runCatching {
            // Deletion waits for every running job first, so no sync writes to a provider row that
            // is already gone.
            running.forEach { it.join() }
            orchestrator.db.deleteProvider(providerId)
        },
    )
}
