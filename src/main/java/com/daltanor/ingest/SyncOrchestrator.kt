/*
 * Downloads, parses, stages and activates playlist and XMLTV guide data for a provider, all on one
 * dedicated writer thread, and reports progress through emit. launchPlaylist and launchEpg go
 * through launchJob, which keeps at most one job per provider-and-kind key in jobs, and the job is
 * later indexed by run id once the sync body calls register. Each sync opens the source with the
 * validators stored for its URL hash, handles 304, streams the body into a CatalogDb staging
 * writer, then validates and activates. Failures abort any open staging and mark the run before
 * rethrowing. launchDelete cancels and joins a provider's active jobs before deleting it.
 */
package com.daltanor.ingest

import android.os.SystemClock
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs playlist and EPG syncs on a single catalog-writer thread. At most one job per
 * (provider, kind) is tracked in [jobs].
 */
class SyncOrchestrator(
    internal val db: CatalogDb,
    private val emit: (ProgressEvent) -> Unit,
    private val sourceFactory: (Long) -> HttpStreamSource = { HttpStreamSource(it) },
) {
    // One thread backs this dispatcher. The sync bodies block on network reads and do not suspend,
    // so coroutines from different providers run one after another on it, not side by side.
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "catalog-writer") }.asCoroutineDispatcher()
    // SupervisorJob keeps one failed or cancelled sync from cancelling the scope or the other
    // jobs.
    private val scope = CoroutineScope(SupervisorJob() + writer)
    // Keyed by key(), so a provider's playlist and EPG jobs sit under different entries and may
    // both be tracked at once.
    internal val jobs = ConcurrentHashMap<String, Job>()

    // Counts the bodies currently inside writing; maxConcurrentWriters keeps the highest count
    // seen, which the single writer thread should hold at 1.
    private val activeWriters = AtomicInteger(0)
    @Volatile var maxConcurrentWriters = 0
        private set

    // The decrement is in finally, so a throwing or cancelled block still releases its slot. The
    // peak is raised before the block runs.
    private inline fun <T> writing(block: () -> T): T {
        val n = activeWriters.incrementAndGet()
        if (n > maxConcurrentWriters) maxConcurrentWriters = n
        try { return block() } finally { activeWriters.decrementAndGet() }
    }

    // For example, provider 7 gives a key starting "7:" and followed by the kind's wire string.
    private fun key(providerId: Long, kind: JobKind) = "$providerId:${kind.wire}"

    // Returns true whenever a tracked job exists, even if it is already finishing. Cancellation is
    // cooperative: the sync bodies only notice it at their ensureActive checks.
    fun cancel(providerId: Long, kind: JobKind): Boolean {
        val job = jobs[key(providerId, kind)] ?: return false
        job.cancel(); return true
    }
    // An unparsable kind string returns false, the same result as having no job.
    fun cancel(providerId: Long, kind: String): Boolean =
        JobKind.parse(kind)?.let { cancel(providerId, it) } ?: false

    /** Active jobs by run id, filled once a job registers its run. */
    internal val jobsByRun = ConcurrentHashMap<Long, Job>()

    /** Cancels the in-flight job whose run id is [runId]; false if no such run is active. */
    fun cancelRun(runId: Long): Boolean {
        // A run appears here only after register is called. An EPG job registers only after a 2xx
        // response, so during connect or a 304 only cancel(providerId, kind) can reach it.
        val job = jobsByRun[runId] ?: return false
        job.cancel(); return true
    }

    // Finished jobs are removed by the completion handler in launchJob, so a stale entry would
    // also read false here.
    fun isRunning(providerId: Long, kind: JobKind) = jobs[key(providerId, kind)]?.isActive == true
    fun isRunning(providerId: Long, kind: String): Boolean =
        JobKind.parse(kind)?.let { isRunning(providerId, it) } ?: false

    // onDone is called exactly once per call: either with AlreadyRunningException, without
    // starting anything, or with the result reported by syncOrchestratorLaunchJob.
    internal fun <T> launchJob(
        providerId: Long, kind: JobKind,
        onDone: (Result<T>) -> Unit,
        block: suspend (register: (Long) -> Unit) -> T,
    ) {
        val k = key(providerId, kind)
        // LAZY keeps the body from running until the key is claimed in jobs and the completion
        // handler is attached.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // syncOrchestratorLaunchJob indexes the job by run id once block registers it (so
            // cancelRun reaches it) and leaves both maps before onDone, so the caller may start the
            // next run at once. A cancelled job reports the cancellation once, then still completes
            // cancelled.
            var value: Any? = null
            // The block's result is kept in value, and the reported Result is mapped to it. A
            // failure Result passes through map unchanged, so the cast only runs on success.
            @Suppress("UNCHECKED_CAST")
            syncOrchestratorLaunchJob(this@SyncOrchestrator, k, { r -> onDone(r.map { value as T }) }) { register -> value = block(register) }
        }
        // One run per (provider, kind): refuse a second launch while one is in flight.
        if (jobs.putIfAbsent(k, job) != null) {
            // This lazy job was never started, so cancelling it means its body never runs and it
            // holds no run or staging.
            job.cancel()
            onDone(Result.failure(AlreadyRunningException(k)))
            return
        }
        // The two-argument remove only drops the entry while it still maps to this job, so a newer
        // job under the same key is left in place.
        job.invokeOnCompletion { jobs.remove(k, job) }
        // Started only after the completion handler is attached, so even a job cancelled before its
        // body runs still leaves jobs.
        job.start()
    }

    // Both launchers only pick the kind and the sync body; tracking, duplicate refusal and
    // completion reporting all come from launchJob.
    fun launchPlaylist(cfg: PlaylistConfig, onDone: (Result<SyncSummary>) -> Unit) {
        launchJob(cfg.providerId, JobKind.PLAYLIST, onDone) { register -> syncPlaylist(cfg, register) }
    }

    fun launchEpg(cfg: EpgConfig, onDone: (Result<EpgSummary>) -> Unit) {
        launchJob(cfg.providerId, JobKind.EPG, onDone) { register -> syncEpg(cfg, register) }
    }

    // The delete job itself is not put in jobs, so cancel and isRunning do not see it.
    fun launchDelete(providerId: Long, onDone: (Result<Unit>) -> Unit) {
        // Cancel any active playlist/EPG job for this provider and let it finish before the
        // provider is deleted.
        val active = JobKind.values().mapNotNull { jobs[key(providerId, it)] }
        // The jobs are taken from jobs at this moment; cancelling them runs their catch blocks,
        // which abort staging and mark the run cancelled.
        active.forEach { it.cancel() }
        scope.launch {
            try {
                // join waits for those catch blocks to finish before the rows are deleted.
                active.forEach { it.join() }
                writing { db.deleteProvider(providerId) }; onDone(Result.success(Unit))
            }
            catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (t: Throwable) { onDone(Result.failure(t)) }
        }
    }

    // register defaults to a no-op. withContext(writer) here refers to the dispatcher field,
    // before the local staging variable of the same name is declared.
    private suspend fun syncPlaylist(cfg: PlaylistConfig, register: (Long) -> Unit = {}): SyncSummary = withContext(writer) { writing {
        // The run begins before any network call, so connection errors, HTTP errors and 304s each
        // leave a playlist run record, unlike syncEpg.
        val run = db.beginRun(cfg.providerId, "playlist")
        register(run)
        // The first 16 hex characters of the URL's SHA-1 key the stored validators and content
        // hash, so a changed URL starts with no etag or last-modified.
        val urlHash = KeyPolicy.sha1Hex(cfg.url).substring(0, 16)
        val (etag, lastMod) = db.sourceMeta(cfg.providerId, "playlist", urlHash)
        // A single timestamp holder is shared by every reportProgress call in this run, so the 120
        // ms throttle applies across stages.
        val lastProgress = Ref.LongRef()
        // From here on, writer names the staging writer, not the dispatcher. It stays non-null
        // only while staging is open, so the catch blocks abort exactly that case.
        var writer: CatalogDb.StagingWriter? = null
        try {
            reportProgress(lastProgress, cfg.providerId, "download", 0, 0, "Conectando…", force = true)
            val tNet = SystemClock.elapsedRealtime()
            val handle = sourceFactory(cfg.timeoutMs).open(cfg.url, etag, lastMod)
            // use closes the handle on every exit, including the early return@withContext paths.
            handle.use { net ->
                if (net.status == 304) {
                    // A 304 is only meaningful if we sent validators and there is an active
                    // snapshot to keep; otherwise the run fails.
                    val sentValidators = !etag.isNullOrBlank() || !lastMod.isNullOrBlank()
                    check(sentValidators) { "HTTP 304 inesperado (sem validadores enviados)" }
                    check(db.hasActiveSnapshot(cfg.providerId)) { "HTTP 304 sem snapshot ativo" }
                    // failRun is called with the status "activated", so a 304 run ends as
                    // activated and the existing snapshot is kept, with no staging created.
                    db.failRun(run, "activated", "unchanged (304)")
                    reportProgress(lastProgress, cfg.providerId, "cleanup", 1, 1, "Playlist não mudou (304)", force = true)
                    return@withContext SyncSummary(runId = run, unchanged = true, itemsParsed = 0,
                        channels = 0, movies = 0, series = 0, categories = 0, inserted = 0, updated = 0,
                        removed = 0, duplicates = 0, bytes = 0, msDownload = SystemClock.elapsedRealtime() - tNet, msParse = 0,
                        msActivate = 0, msCleanup = 0, walBytes = 0, msCheckpoint = 0)
                }
                // Any other non-2xx status throws IllegalStateException, which the Exception
                // branch records as a failed run.
                check(net.status in 200..299) { "HTTP ${net.status} ao baixar a playlist" }
                val md5 = MessageDigest.getInstance("MD5")
                val body = net.stream
                // The digest sits below the readers and hashes raw bytes as they are pulled from
                // the network, not decoded characters.
                val reader = BufferedReader(InputStreamReader(DigestInputStream(body, md5), Charsets.UTF_8), 64 * 1024)
                // mark and reset rewind only the reader's buffer, so the stream bytes are hashed
                // once. If leading blank lines plus the first line exceed 64 KiB of characters,
                // reset throws IOException and the run fails.
                reader.mark(64 * 1024)
                var first: String? = reader.readLine()
                while (first != null && first.trim().isEmpty()) first = reader.readLine()
                // The first non-blank line must be the #EXTM3U header or, headerless, an #EXTINF entry.
                check(first != null && (first.contains("#EXTM3U") || first.contains("#EXTINF"))) {
                    "Resposta não é uma playlist M3U"
                }
                // The parser starts again from the first line, so the header line is parsed too.
                reader.reset()
                writer = db.StagingWriter(run, cfg.providerId)
                val w = writer!!
                val parser = M3uStreamParser(reader)
                var channels = 0L; var movies = 0L; var series = 0L
                // nsClassify covers detectStreamType + seriesGroupKey; nsWrite covers the whole
                // per-item work, classification plus the staging write.
                var nsClassify = 0L
                var nsWrite = 0L
                val contentLength = net.contentLength
                val tParse = SystemClock.elapsedRealtime()
                // forEach returns the parsed count, and ensureActive before each entry makes
                // cancellation throw between items.
                val parsed = parser.forEach { e ->
                    ensureActive()
                    val tc = System.nanoTime()
                    val st = Classifier.detectStreamType(e.name, e.url)
                    // Any type other than live or movie is counted as series.
                    when (st) { "live" -> channels++; "movie" -> movies++; else -> series++ }
                    val gkey = if (st == "series") Classifier.seriesGroupKey(cfg.providerId, e.name) else null
                    nsClassify += System.nanoTime() - tc
                    w.write(st, e.group, e.tvgId, e.name, e.url, e.tvgLogo, gkey)
                    // Both timers start at tc, so nsWrite includes the classification time already
                    // in nsClassify.
                    nsWrite += System.nanoTime() - tc
                    // This checks every 500 written items, and reportProgress may still drop the
                    // event within 120 ms of the previous one.
                    if (w.written % 500 == 0L) {
                        val bytes = net.counting.bytesRead
                        // Elapsed time is measured from tNet, so connect time is included, and it
                        // has a 1 ms floor to avoid dividing by zero. For example, 5,242,880 bytes
                        // after 2.5 s gives 5120 / 2.5 = 2048 KB/s.
                        val elapsed = ((SystemClock.elapsedRealtime() - tNet) / 1000.0).coerceAtLeast(0.001)
                        val kbps = (bytes / 1024 / elapsed).toLong()
                        val mb = bytes / (1024 * 1024)
                        // A contentLength of 0 or less is treated as unknown, so only the MB read
                        // so far is shown and the total is reported as 0.
                        val mbStr = if (contentLength > 0)
                            "$mb/${contentLength / (1024 * 1024)} MB" else "$mb MB"
                        reportProgress(lastProgress, cfg.providerId, "parse", w.written,
                            if (contentLength > 0) contentLength else 0L,
                            "$mbStr · $kbps KB/s · ${w.written} itens")
                    }
                }
                // writer is cleared right after finish, so a later failure does not abort staging
                // that has already been finished.
                w.finish(); writer = null
                reportProgress(lastProgress, cfg.providerId, "parse", w.written, 0, "${w.written} itens lidos", force = true)
                val tDone = SystemClock.elapsedRealtime()
                // Each byte becomes two lowercase hex digits, so the MD5 gives a 32-character
                // string.
                val contentHash = md5.digest().joinToString("") { "%02x".format(it) }
                val msDownload = tDone - tNet
                val msParse = tDone - tParse
                val bytes = net.counting.bytesRead
                val msClassify = nsClassify / 1_000_000L
                val msItems = nsWrite / 1_000_000L
                // The run counts as unchanged only if the content hash matches the one stored for
                // this URL hash and a snapshot is active. A matching hash with no active snapshot
                // still activates.
                val unchanged = contentHash == db.sourceContentHash(cfg.providerId, "playlist", urlHash) &&
                    db.hasActiveSnapshot(cfg.providerId)
                if (unchanged) {
                    db.recordRunMetrics(run, parsed.toLong(), w.collisions, msDownload, msParse, bytes, msItems)
                    // The new etag and last-modified are stored, so the next sync can send them
                    // and may get a 304.
                    db.markUnchanged(run, cfg.providerId, "playlist", urlHash, net.etag, net.lastModified)
                    reportProgress(lastProgress, cfg.providerId, "cleanup", 1, 1, "Playlist igual à anterior (conteúdo)", force = true)
                    return@withContext SyncSummary(runId = run, unchanged = true, itemsParsed = parsed.toLong(),
                        channels = channels, movies = movies, series = series, categories = 0, inserted = 0,
                        updated = 0, removed = 0, duplicates = 0, bytes = bytes, msDownload = msDownload,
                        msParse = msParse, msActivate = 0, msCleanup = 0, walBytes = 0, msCheckpoint = 0,
                        epgUrl = parser.epgUrl, msClassify = msClassify)
                }
                // Nanosecond totals become whole milliseconds by integer division, so anything
                // under 1 ms reads 0.
                val msWriteKey = w.nsKey / 1_000_000L
                val msInsert = w.nsInsert / 1_000_000L
                db.recordRunMetrics(run, parsed.toLong(), w.collisions, msDownload, msParse, bytes, msItems)
                db.setRunMessage(run, "cpu: linhas ${parser.nsParse / 1_000_000L}ms · classificar ${msClassify}ms · " +
                    "chave ${msWriteKey}ms · insert ${msInsert}ms (${w.statements} statements) · duplicatas ${w.duplicates}")
                reportProgress(lastProgress, cfg.providerId, "activate", 0, 0, "Indexando ${w.written} itens…", force = true)
                val v = db.validateStaging(run, cfg.providerId)
                // An empty or header-only body fails here, before activation, so the current
                // catalog stays in place.
                check(v.streams != 0L) { "Playlist vazia após leitura (0 itens)" }
                check(v.foreign == 0L) { "Staging contém linhas de outro provedor" }
                reportProgress(lastProgress, cfg.providerId, "activate", 0, v.streams, "Ativando catálogo · 0/${v.streams}", force = true)
                // The progress callback calls ensureActive, so cancellation can interrupt
                // activation between callbacks. Each callback is forced, so none is throttled.
                val stats = db.activate(run, cfg.providerId, cfg.providerName, "playlist", urlHash,
                                         net.etag, net.lastModified, contentHash = contentHash) { written, total ->
                    ensureActive()
                    reportProgress(lastProgress, cfg.providerId, "activate", written, total,
                        "Ativando catálogo · $written/$total", force = true)
                }
                reportProgress(lastProgress, cfg.providerId, "cleanup", 1, 1, "Concluído", force = true)
                return@withContext SyncSummary(runId = run, unchanged = false, itemsParsed = parsed.toLong(),
                    channels = channels, movies = movies, series = series, categories = v.categories,
                    inserted = stats.inserted, updated = stats.updated, removed = stats.removed,
                    duplicates = w.collisions, bytes = bytes, msDownload = msDownload, msParse = msParse,
                    msActivate = stats.msActivate, msCleanup = stats.msCleanup, walBytes = stats.walBytes,
                    msCheckpoint = stats.msCheckpoint, epgUrl = parser.epgUrl, msClassify = msClassify)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The CancellationException is rethrown after the run is marked, so the job still
            // completes as cancelled.
            writer?.abort(); db.failRun(run, "cancelled", "cancelled"); throw e
        } catch (t: Exception) {
            // Only Exception is caught here, so an Error escapes without failRun. sanitize turns
            // URLs into <url> and username, password or token values into ***, keeping the key's
            // own case.
            writer?.abort(); db.failRun(run, "failed", sanitize(t.message ?: t.javaClass.simpleName)); throw t
        }
    } }

    // Unlike syncPlaylist, this body does no content-hash comparison, so any 2xx body is staged
    // and activated again.
    private suspend fun syncEpg(cfg: EpgConfig, register: (Long) -> Unit): EpgSummary = withContext(writer) { writing {
        val urlHash = KeyPolicy.sha1Hex(cfg.url).substring(0, 16)
        val (etag, lastMod) = db.sourceMeta(cfg.providerId, "epg", urlHash)
        val lastProgress = Ref.LongRef()
        reportProgress(lastProgress, cfg.providerId, "epg-download", 0, 0, "Conectando ao guia…", force = true)
        val tNet = SystemClock.elapsedRealtime()
        val handle = sourceFactory(cfg.timeoutMs).open(cfg.url, etag, lastMod)
        handle.use { net ->
            if (net.status == 304) {
                // A 304 is only valid if we sent validators and there is an active guide to keep.
                // No run is recorded for it.
                val sentValidators = !etag.isNullOrBlank() || !lastMod.isNullOrBlank()
                check(sentValidators) { "HTTP 304 inesperado (sem validadores enviados)" }
                check(db.hasActiveGuide(cfg.providerId)) { "HTTP 304 sem guia ativo" }
                val active = db.epgActiveSummary(cfg.providerId)
                reportProgress(lastProgress, cfg.providerId, "epg-cleanup", 1, 1, "Guia não mudou (304)", force = true)
                // runId is 0 because no run exists for a 304, and the counts describe the guide
                // that is already active.
                return@withContext EpgSummary(runId = 0, unchanged = true, candidateChannels = active.channels,
                    keptChannels = active.channels, programmesSeen = active.programmes, programmesKept = active.programmes,
                    discarded = EpgDiscarded(0, 0, 0, 0, 0), byTvgId = 0, byName = 0, ambiguous = 0, mapped = active.mapped,
                    bytes = 0, msDownload = SystemClock.elapsedRealtime() - tNet, msParse = 0, msStage = 0,
                    msInsert = 0, msActivate = 0, msCleanup = 0, walBytes = 0, msCheckpoint = 0, statements = 0)
            }
            check(net.status in 200..299) { "HTTP ${net.status} ao baixar o guia" }
            // Only a successful response starts an epg run, so a 304 or an HTTP error leaves no run.
            val run = db.beginRun(cfg.providerId, "epg")
            register(run)
            // Set while staging is open so the failure paths can abort it.
            var writer: CatalogDb.EpgStagingWriter? = null
            try {
                // A guide with no wanted channels to stage against would discard every programme,
                // so the run cannot produce useful output; fail it before touching the body.
                val wanted = EpgWantedSet.build(db.readableDatabase, cfg.providerId)
                check(!wanted.isEmpty) {
                    "Provedor sem canais ao vivo no catálogo nativo; sincronize a playlist antes do guia"
                }
                // All values are in epoch seconds. For example, now 1,000,000 with 6 hours back
                // and 24 ahead gives a window of 978,400 to 1,086,400.
                val nowEpoch = cfg.nowEpochOverride ?: (System.currentTimeMillis() / 1000)
                val winStart = nowEpoch - cfg.windowBackHours * 3600
                val winEnd   = nowEpoch + cfg.windowAheadHours * 3600
                writer = db.EpgStagingWriter(run, cfg.providerId); val w = writer!!
                // No digest is attached to this stream, unlike the playlist path.
                val reader = BufferedReader(InputStreamReader(net.stream, Charsets.UTF_8), 64 * 1024)
                // These mutable holders are handed to SyncEpgSink. Their values after parse supply
                // the discard and match counts and the staging time.
                val unknownChannel = Ref.LongRef(); val outOfWindow = Ref.LongRef()
                val byTvgId = Ref.LongRef(); val byName = Ref.LongRef()
                val nsStage = Ref.LongRef()
                val tParse = SystemClock.elapsedRealtime()
                val parser = XmltvStreamParser(reader)
                // The sink also receives the coroutine scope, the shared progress timestamp, this
                // orchestrator and cfg, alongside the staging writer and window bounds.
                parser.parse(SyncEpgSink(w, wanted, byTvgId, byName, nsStage, unknownChannel, winStart, winEnd,
                    outOfWindow, net, this, lastProgress, this@SyncOrchestrator, cfg))
                // This is checked once more after the parse returns, so a cancellation is not
                // followed by finish and activation.
                ensureActive()
                w.finish(); writer = null
                val tEnd = SystemClock.elapsedRealtime()
                val pc = parser.counters
                // Argument order is noChannel, unknown channel, bad time, out of window and no
                // title; the parser supplies three of these and the sink's holders supply two.
                val discarded = EpgDiscarded(pc.noChannel, unknownChannel.element, pc.badTime, outOfWindow.element, pc.noTitle)
                val msDownload = tEnd - tNet
                val msParse = tEnd - tParse
                val msStage = nsStage.element / 1_000_000L
                val msInsert = w.nsInsert / 1_000_000L
                // Collisions are recorded as 0 for guides, and the stage time fills the per-item
                // time slot.
                db.recordRunMetrics(run, w.programmes, 0, msDownload, msParse, net.counting.bytesRead, msStage)
                db.setRunMessage(run, "epg: canais ${pc.channelsSeen}→${w.channels} · programas ${pc.programmesSeen}→${w.programmes} · descartados semCanal ${pc.noChannel} canalDesconhecido ${unknownChannel.element} horaInválida ${pc.badTime} foraJanela ${outOfWindow.element} semTítulo ${pc.noTitle} · insert ${msInsert}ms (${w.statements} statements)")
                // An empty result fails the run without activating, so the previous active guide
                // stays untouched; allowEmptyGuide skips this check.
                if (w.programmes == 0L && !cfg.allowEmptyGuide) {
                    val emptyDetail = "empty_guide: nenhum programa válido para os canais deste provedor " +
                        "(canais vistos ${pc.channelsSeen}, mantidos ${w.channels}; programas vistos " +
                        "${pc.programmesSeen}; canalDesconhecido ${unknownChannel.element}, foraJanela " +
                        "${outOfWindow.element}, horaInválida ${pc.badTime}, semTítulo ${pc.noTitle})"
                    // The run is marked failed here with the full detail, which is why the
                    // EmptyGuideException branch below does not call failRun again.
                    db.failRun(run, "failed", emptyDetail)
                    throw EmptyGuideException(emptyDetail)
                }
                reportProgress(lastProgress, cfg.providerId, "epg-activate", 0, w.programmes,
                    "Ativando guia · 0/${w.programmes}", force = true)
                // Activation uses the same wanted set the sink staged against, and each callback
                // can stop it through ensureActive.
                val stats = db.activateEpg(run, cfg.providerId, urlHash, net.etag, net.lastModified,
                                           wanted) { written, total ->
                    ensureActive()
                    reportProgress(lastProgress, cfg.providerId, "epg-activate", written, total,
                        "Ativando guia · $written/$total", force = true)
                }
                reportProgress(lastProgress, cfg.providerId, "epg-cleanup", 1, 1, "Guia concluído", force = true)
                return@withContext EpgSummary(runId = run, unchanged = false, candidateChannels = pc.channelsSeen,
                    keptChannels = stats.channelsKept, programmesSeen = pc.programmesSeen,
                    programmesKept = stats.programmesKept, discarded = discarded, byTvgId = stats.byTvgId,
                    byName = stats.byName, ambiguous = stats.ambiguous, mapped = stats.mapped,
                    bytes = net.counting.bytesRead, msDownload = msDownload, msParse = msParse,
                    msStage = msStage, msInsert = msInsert, msActivate = stats.msActivate, msCleanup = stats.msCleanup,
                    walBytes = stats.walBytes, msCheckpoint = stats.msCheckpoint, statements = w.statements, msParseCpu = msStage)
            } catch (e: kotlinx.coroutines.CancellationException) {
                writer?.abort(); db.failRun(run, "cancelled", "cancelled"); throw e
            } catch (e: EmptyGuideException) {
                // The run is already marked failed.
                writer?.abort()
                // This branch must come before the Exception branch; otherwise the generic branch
                // would overwrite the empty-guide detail with the sanitized message.
                throw e
            } catch (t: Exception) {
                writer?.abort(); db.failRun(run, "failed", sanitize(t.message ?: t.javaClass.simpleName)); throw t
            }
        }
    } }

    /** Emits a progress event, at most one per 120 ms unless [force] is set. */
    internal fun reportProgress(
        lastProgress: Ref.LongRef, providerId: Long, stage: String, done: Long, total: Long,
        text: String, force: Boolean = false,
    ) {
        val now = SystemClock.elapsedRealtime()
        // For example, with the last emit at 1000 ms, a call at 1100 ms is dropped and one at 1125
        // ms goes out. force always emits and restarts the interval.
        if (!force && now - lastProgress.element < 120) return
        lastProgress.element = now
        emit(ProgressEvent(providerId, stage, done, total, text))
    }

    /** Strip URLs (may carry credentials) and credential params from error text before persisting. */
    private fun sanitize(msg: String): String =
        msg.replace(Regex("https?://\\S+"), "<url>")
            .replace(Regex("(?i)(username|password|token)=([^&\\s]+)"), "$1=***")
}
