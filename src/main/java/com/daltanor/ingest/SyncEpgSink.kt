package com.daltanor.ingest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

/**
 * Sink do parser de XMLTV do sync de EPG. Mantém só os canais pedidos em
 * [EpgWantedSet] (por `tvg-id` ou, como fallback, por nome normalizado) e só os
 * programas dentro da janela [winStart, winEnd), contando o que foi descartado.
 * Reporta progresso e segue enquanto o escopo estiver ativo.
 */
internal class SyncEpgSink(
    private val writer: CatalogDb.EpgStagingWriter,
    private val wanted: EpgWantedSet,
    // Contadores compartilhados com o sync (em Ref).
    private val byTvgId: Ref.LongRef,
    private val byName: Ref.LongRef,
    private val cpuNanos: Ref.LongRef,
    private val unknownChannel: Ref.LongRef,
    private val winStart: Long,
    private val winEnd: Long,
    private val outsideWindow: Ref.LongRef,
    private val opened: HttpStreamSource.Opened,
    private val scope: CoroutineScope,
    private val lastEmit: Ref.LongRef,
    private val orchestrator: SyncOrchestrator,
    private val cfg: EpgConfig,
) : XmltvStreamParser.Sink {
    override fun onChannel(
        id: String,
        displayName: String,
    ) {
        val t = System.nanoTime()
        // Read before writing, so a repeated channel id is counted only once even when the writer
        // accepts it again.
        val already = writer.hasChannel(id)
        when (wanted.match(id, displayName)) {
            EpgWantedSet.MatchKind.TVG_ID ->
                if (writer.channel(id, displayName, ChannelNames.normalize(displayName), "tvg-id") && !already) byTvgId.element++
            EpgWantedSet.MatchKind.NAME ->
                if (writer.channel(id, displayName, ChannelNames.normalize(displayName), "name") && !already) byName.element++
            null -> Unit // canal não pedido → descartado
        }
        // Only the time spent in the writer and in matching is added to cpuNanos; waiting on the
        // stream is not counted.
        cpuNanos.element += System.nanoTime() - t
    }

    override fun wantProgramme(
        channelId: String,
        startEpoch: Long,
        endEpoch: Long,
    ): Boolean {
        // Descarta programa de canal que o writer não conhece e cujo id não está
        // entre os tvg-ids pedidos (compara em minúsculas).
        if ((!writer.hasChannel(channelId) && channelId.lowercase() !in wanted.tvgIds)
        ) {
            unknownChannel.element++
            return false
        }
        // Só programas que cruzam a janela [winStart, winEnd).
        if (endEpoch <= winStart || startEpoch >= winEnd) {
            outsideWindow.element++
            return false
        }
        // Reaching here without a known channel means the id passed the tvgIds check, so the
        // channel is registered instead of dropping its programmes.
        if (!writer.hasChannel(channelId)) {
            // tvg-id pedido sem <channel> correspondente na origem: registra o
            // canal sintético em vez de descartar o programa.
            if (writer.syntheticChannel(channelId)) byTvgId.element++
        }
        return true
    }

    override fun onProgramme(
        channelId: String,
        startEpoch: Long,
        endEpoch: Long,
        title: String,
        description: String?,
    ) {
        val t = System.nanoTime()
        writer.programme(channelId, startEpoch, endEpoch, title, description)
        cpuNanos.element += System.nanoTime() - t
    }

    override fun onProgress(counters: XmltvStreamParser.Counters): Boolean {
        // Progress is shown in bytes read from the stream because the total is not known; total is
        // passed as zero.
        val bytes = opened.counting.bytesRead
        progress(
            lastEmit,
            orchestrator,
            cfg,
            "epg-parse",
            counters.programmesSeen,
            0L,
            "${bytes / 1_048_576} MB · ${counters.programmesSeen} programas · ${writer.programmes} mantidos",
        )
        // Returning false stops parsing once the sync scope is cancelled.
        return scope.isActive
    }
}

/** Throttled progress of the EPG parse, through the orchestrator's [SyncOrchestrator.reportProgress]. */
internal fun progress(
    lastEmit: Ref.LongRef,
    orchestrator: SyncOrchestrator,
    cfg: EpgConfig,
    stage: String,
    done: Long,
    total: Long,
    text: String,
) = orchestrator.reportProgress(lastEmit, cfg.providerId, stage, done, total, text)
