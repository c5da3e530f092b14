/*
 * Exposes playlist sync, EPG sync, cancellation, named catalog queries and provider deletion to JS
 * as promise-based methods. The sync and delete methods check their input, build a config, and
 * pass it to the lazily created SyncOrchestrator. They then turn the Result it reports into either
 * a resolved map or a rejection with a reason code. CatalogDb is shared by QueryApi and
 * SyncOrchestrator, so the first call that reaches either of them opens the database.
 */
package com.daltanor.ingest

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * JS-facing bridge over the native ingest pipeline and catalog queries. It only marshals
 * the bridge contract: config ReadableMap in, result map or rejection out.
 * Progress reaches JS via `ingest:progress` DeviceEventEmitter events.
 */
class NativeIngestModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    // Lazy: db opens (and startup cleanup runs) on first use, not at module init.
    private val db: CatalogDb by lazy {
        // `startupCleanup` runs once, inside the lazy initializer, before `queries` or
        // `orchestrator` can use the database.
        CatalogDb(ctx.applicationContext).also { it.startupCleanup() }
    }
    private val queries: QueryApi by lazy { QueryApi(db) }

    private val orchestrator: SyncOrchestrator by lazy {
        // The second argument is the progress listener, invoked with each progress event from the
        // orchestrator.
        SyncOrchestrator(db, { e ->
            // Only emit while a React instance is alive.
            if (ctx.hasActiveReactInstance()) {
                val map = Arguments.createMap().apply {
                    // Numeric fields are sent as doubles because JS numbers are doubles. Long
                    // values above 2^53 lose precision.
                    putDouble("providerId", e.providerId.toDouble())
                    putString("phase", e.phase)
                    putDouble("done", e.done.toDouble())
                    putDouble("total", e.total.toDouble())
                    putString("detail", e.detail)
                }
                // The event is emitted even when no JS listener is registered; `addListener` keeps
                // no count.
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("ingest:progress", map)
            }
        })
    }

    /**
     * JS looks this module up under the name "NativeIngest".
     */
    override fun getName(): String = "NativeIngest"

    /**
     * `keyVersion` is read once as a module constant, not per call.
     */
    override fun getConstants(): Map<String, Any> =
        mapOf("keyVersion" to KeyPolicy.VERSION)

    // Promise<SyncSummary>. Resolves with the summary on success, rejects with a reason code otherwise.
    @ReactMethod
    fun syncPlaylist(config: ReadableMap, promise: Promise) {
        // When `timeoutMs` is absent the timeout defaults to 60000 ms. A missing providerName
        // becomes an empty string.
        val pc = PlaylistConfig(
            providerId = config.getDouble("providerId").toLong(),
            providerName = config.getString("providerName") ?: "",
            url = config.getString("url") ?: "",
            timeoutMs = if (config.hasKey("timeoutMs")) config.getDouble("timeoutMs").toLong() else 60_000,
        )
        // A blank url is rejected before the orchestrator is touched, so an invalid call does not
        // open the database.
        if (pc.url.isBlank()) {
            promise.reject("invalid_config", "url is required")
            return
        }

        // Each path in the callback settles the promise exactly once, either through `onSuccess`
        // or through `onFailure`.
        orchestrator.launchPlaylist(pc) { result ->
            result
                .onSuccess { s ->
                    val out = Arguments.createMap().apply {
                        putDouble("runId", s.runId.toDouble())
                        putBoolean("unchanged", s.unchanged)
                        putDouble("items", s.itemsParsed.toDouble())
                        // The JS key names differ from the summary fields here: "live" comes from
                        // `channels`, "collisions" from `duplicates`, and "msParseCpu" from
                        // `msClassify`.
                        putDouble("live", s.channels.toDouble())
                        putDouble("movies", s.movies.toDouble())
                        putDouble("series", s.series.toDouble())
                        putDouble("categories", s.categories.toDouble())
                        putDouble("inserted", s.inserted.toDouble())
                        putDouble("updated", s.updated.toDouble())
                        putDouble("removed", s.removed.toDouble())
                        putDouble("collisions", s.duplicates.toDouble())
                        putDouble("bytes", s.bytes.toDouble())
                        putDouble("msDownload", s.msDownload.toDouble())
                        putDouble("msParse", s.msParse.toDouble())
                        putDouble("msActivate", s.msActivate.toDouble())
                        putDouble("msCleanup", s.msCleanup.toDouble())
                        putDouble("walBytes", s.walBytes.toDouble())
                        putDouble("msCheckpoint", s.msCheckpoint.toDouble())
                        // `epgUrl` is written as an explicit null, so the key is always present in
                        // the result.
                        if (s.epgUrl != null) putString("epgUrl", s.epgUrl) else putNull("epgUrl")
                        putDouble("msParseCpu", s.msClassify.toDouble())
                    }
                    promise.resolve(out)
                }
                .onFailure { t ->
                    when (t) {
                        is AlreadyRunningException ->
                            promise.reject("already_running", "Sync já em andamento para este provedor")
                        is CancellationException ->
                            promise.reject("cancelled", "Sync cancelado")
                        is EmptyGuideException ->
                            promise.reject("empty_guide", t.message)
                        else -> promise.reject("sync_failed", t.message ?: t.javaClass.simpleName)
                    }
                }
        }
    }

    // Promise<boolean> — both providerId and job kind are required.
    @ReactMethod
    fun cancel(request: ReadableMap, promise: Promise) {
        // Unlike `syncPlaylist`, a missing providerId is rejected here instead of being read.
        if (!request.hasKey("providerId")) {
            promise.reject("invalid_request", "providerId is required")
            return
        }
        val providerId = request.getDouble("providerId").toLong()
        // A missing kind is passed to `JobKind.parse` as null. Any null result rejects with
        // `invalid_request`.
        val kind = JobKind.parse(if (request.hasKey("kind")) request.getString("kind") else null)
            ?: run {
                promise.reject("invalid_request", "kind must be \"playlist\" or \"epg\"")
                return
            }
        // Resolves with whatever boolean the orchestrator returns for that provider and kind.
        promise.resolve(orchestrator.cancel(providerId = providerId, kind = kind))
    }

    // Promise<boolean> — cancels a specific run by its id.
    @ReactMethod
    fun cancelRun(runId: Double, promise: Promise) {
        // The runId arrives as a JS number and is truncated by `toLong`, so 12.9 becomes 12.
        promise.resolve(orchestrator.cancelRun(runId.toLong()))
    }

    // Promise<EpgSummary>. Resolves with the summary on success, rejects with a reason code otherwise.
    @ReactMethod
    fun syncEpg(config: ReadableMap, promise: Promise) {
        // The providerId and url are checked in order, so a call missing both is rejected for
        // providerId.
        if (!config.hasKey("providerId")) {
            promise.reject("invalid_config", "providerId is required")
            return
        }
        val providerId = config.getDouble("providerId").toLong()
        val url = config.getString("url") ?: ""
        if (url.isBlank()) {
            promise.reject("invalid_config", "url is required")
            return
        }
        // Absent keys take defaults: a 60000 ms timeout, 3 hours back and 72 hours ahead. For
        // example, `{windowAheadHours: 24}` gives back 3 and ahead 24. `allowEmptyGuide` is true
        // only if the key is present and true.
        val ec = EpgConfig(
            providerId = providerId,
            providerName = config.getString("providerName") ?: "",
            url = url,
            timeoutMs = if (config.hasKey("timeoutMs")) config.getDouble("timeoutMs").toLong() else 60_000,
            windowBackHours = if (config.hasKey("windowBackHours")) config.getDouble("windowBackHours").toLong() else 3,
            windowAheadHours = if (config.hasKey("windowAheadHours")) config.getDouble("windowAheadHours").toLong() else 72,
            allowEmptyGuide = config.hasKey("allowEmptyGuide") && config.getBoolean("allowEmptyGuide"),
        )

        orchestrator.launchEpg(ec) { result ->
            result
                .onSuccess { s ->
                    val out = Arguments.createMap().apply {
                        putDouble("runId", s.runId.toDouble())
                        putBoolean("unchanged", s.unchanged)
                        putDouble("channelsSeen", s.candidateChannels.toDouble())
                        putDouble("channelsKept", s.keptChannels.toDouble())
                        putDouble("programmesSeen", s.programmesSeen.toDouble())
                        putDouble("programmesKept", s.programmesKept.toDouble())
                        // Discard reasons and match methods are sent as nested maps, not as flat
                        // keys.
                        val disc = Arguments.createMap().apply {
                            putDouble("noChannel", s.discarded.noChannel.toDouble())
                            putDouble("unknownChannel", s.discarded.unknownChannel.toDouble())
                            putDouble("badTime", s.discarded.badTime.toDouble())
                            putDouble("outsideWindow", s.discarded.outsideWindow.toDouble())
                            putDouble("noTitle", s.discarded.noTitle.toDouble())
                        }
                        putMap("discarded", disc)
                        val matched = Arguments.createMap().apply {
                            putDouble("byTvgId", s.byTvgId.toDouble())
                            putDouble("byName", s.byName.toDouble())
                            putDouble("ambiguous", s.ambiguous.toDouble())
                            putDouble("mapped", s.mapped.toDouble())
                        }
                        putMap("matched", matched)
                        putDouble("bytes", s.bytes.toDouble())
                        putDouble("msDownload", s.msDownload.toDouble())
                        putDouble("msParse", s.msParse.toDouble())
                        putDouble("msParseCpu", s.msParseCpu.toDouble())
                        // The JS key "msStaging" comes from the summary field `msStage`.
                        putDouble("msStaging", s.msStage.toDouble())
                        putDouble("msActivate", s.msActivate.toDouble())
                        putDouble("msCleanup", s.msCleanup.toDouble())
                        putDouble("walBytes", s.walBytes.toDouble())
                        putDouble("msCheckpoint", s.msCheckpoint.toDouble())
                        putDouble("statements", s.statements.toDouble())
                    }
                    promise.resolve(out)
                }
                .onFailure { t ->
                    when (t) {
                        is AlreadyRunningException ->
                            promise.reject("already_running", "Sync já em andamento para este provedor")
                        is CancellationException ->
                            promise.reject("cancelled", "Sync cancelado")
                        is EmptyGuideException ->
                            promise.reject("empty_guide", t.message)
                        else -> promise.reject("sync_failed", t.message ?: t.javaClass.simpleName)
                    }
                }
        }
    }

    // Runs a named catalog query; rejects with query_failed on any error.
    @ReactMethod
    fun query(name: String, params: ReadableMap?, promise: Promise) {
        // Query and DB open can block, so keep them off the calling thread.
        Thread {
            // The try also covers the lazy database open and cleanup, so a failure there is also
            // reported as `query_failed`.
            try {
                // Null params become an empty JSON object, so `queries.run` always receives a
                // request object.
                val hash = params?.toHashMap() ?: HashMap<String, Any?>()
                val reqJson = JSONObject(hash)
                promise.resolve(queries.run(name, reqJson))
            } catch (e: Exception) {
                promise.reject("query_failed", e.message ?: e.javaClass.simpleName)
            }
        }.start()
    }

    // Promise<boolean> — true on success, rejects with delete_failed otherwise.
    @ReactMethod
    fun deleteProvider(providerId: Double, promise: Promise) {
        // Resolves with true on success, since the Result value is not used.
        orchestrator.launchDelete(providerId.toLong()) { result ->
            result
                .onSuccess { promise.resolve(true) }
                .onFailure { t -> promise.reject("delete_failed", t.message ?: t.javaClass.simpleName) }
        }
    }

    // Required by RN's event emitter contract; events are emitted without tracking listeners.
    @ReactMethod
    fun addListener(eventName: String) { /* no-op */ }

    /**
     * Kept as a no-op alongside `addListener`, for the same event-emitter contract.
     */
    @ReactMethod
    fun removeListeners(count: Int) { /* no-op */ }
}
