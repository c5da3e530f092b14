/*
 * Bridges a React Native app to native download, live-proxy, recording, storage and app-update
 * helpers, and resolves every call through a Promise. One listener is registered with both
 * DownloadManager and RecordingManager when the module is built and removed in invalidate; it
 * turns each DownloadEvent into a "media:event" map for JavaScript. Volumes are rebuilt from the
 * app's external files dirs on each call, and the chosen volume id is kept in SharedPreferences,
 * so mediaDir() follows the user's pick until that volume disappears. Downloads, recordings and
 * schedules all check that fileName stays inside the target folder before handing work to their
 * manager. proxyOpen returns the sessionId that startRecording can later pass as proxySessionId.
 */
package com.daltanor.media

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File

/** NativeMedia bridge module: downloads, live recording, storage volumes and app updates. */
class NativeMediaModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * JavaScript reaches this module under this name, so renaming it breaks every caller.
     */
    override fun getName(): String = "NativeMedia"

    /**
     * This one instance is given to both managers, so recording events reach JavaScript through
     * the same "media:event" stream as downloads, told apart by jobId and type; it must stay one
     * stored value because removeListener in invalidate needs the same reference.
     */
    private val listener: (DownloadEvent) -> Unit = { e ->
        if (ctx.hasActiveReactInstance()) {
            val map: WritableMap = Arguments.createMap()
            map.putString("jobId", e.jobId)
            when (e) {
                is DownloadEvent.Progress -> {
                    map.putString("type", "progress")
                    // Bridge maps carry no long type, so byte counts go over as doubles, which
                    // stay exact up to 2^53.
                    map.putDouble("bytes", e.bytes.toDouble())
                    map.putDouble("totalBytes", e.totalBytes.toDouble())
                    map.putDouble("bytesPerSecond", e.bytesPerSecond.toDouble())
                }
                is DownloadEvent.Done -> {
                    map.putString("type", "done"); map.putDouble("bytes", e.bytes.toDouble())
                }
                is DownloadEvent.Error -> {
                    map.putString("type", "error"); map.putString("message", e.message)
                }
                is DownloadEvent.Cancelled -> map.putString("type", "cancelled")
            }
            // Every event kind shares one event name; JavaScript must switch on the "type" key.
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("media:event", map)
        }
    }

    /**
     * Registration happens on construction, so events start flowing as soon as the module exists,
     * even before any call from JavaScript.
     */
    init {
        DownloadManager.addListener(listener)
        RecordingManager.addListener(listener)
    }

    /**
     * Unregistering before super.invalidate keeps the managers from holding this module and its
     * context after the bridge is torn down.
     */
    override fun invalidate() {
        DownloadManager.removeListener(listener)
        RecordingManager.removeListener(listener)
        super.invalidate()
    }

    // ---------------------------------------------------------------------
    // Storage volumes the user can pick from; removable ones are included.
    // ---------------------------------------------------------------------

    private data class Volume(
        val id: String,
        val label: String,
        val removable: Boolean,
        val root: File,
    )

    /**
     * This one preferences file holds only the "volume" key read by currentVolume and written by
     * setStorageVolume.
     */
    private fun prefs() =
        ctx.applicationContext.getSharedPreferences("yaiptv.media_storage", Context.MODE_PRIVATE)

    /**
     * The list is rebuilt on every call, so a removed card or pendrive drops out at once and a
     * newly mounted one appears without a restart.
     */
    private fun volumes(): List<Volume> {
        val appContext = ctx.applicationContext
        /**
         * Entries for storage that is not currently available come back null and are skipped here.
         */
        val dirs = appContext.getExternalFilesDirs(null)
            .filterNotNull()
        val storageManager = appContext.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        val out = mutableListOf<Volume>()
        dirs.forEachIndexed { index, dir ->
            val volume = try { storageManager?.getStorageVolume(dir) } catch (_: Exception) { null }
            // Without volume info, the first dir counts as internal and later ones as removable;
            // with two dirs and no StorageManager, the second becomes removable with its path as
            // id and "Pendrive" as label.
            val removable = volume?.isRemovable ?: (index > 0)
            // Every non-removable entry gets the id "internal", so if more than one exists,
            // lookups by id match the first.
            val id = if (removable) (volume?.uuid ?: dir.path) else "internal"
            val label = if (removable) {
                // A blank or missing description falls back to the fixed removable label.
                volume?.getDescription(appContext)?.takeIf { it.isNotBlank() } ?: "Pendrive"
            } else {
                "Armazenamento interno"
            }
            out.add(Volume(id, label, removable, File(dir, "media")))
        }
        /**
         * The app's private filesDir is the last resort, so the list is never empty and first() in
         * currentVolume cannot throw.
         */
        if (out.isEmpty()) {
            out.add(Volume("internal", "Armazenamento interno", false, File(appContext.filesDir, "media")))
        }
        return out
    }

    /**
     * Resolution order: the saved id if that volume is still connected, else the first
     * non-removable volume, else the first entry; a pendrive that was picked and then unplugged
     * silently falls back to internal.
     */
    private fun currentVolume(): Volume {
        val saved = prefs().getString("volume", null)
        val vols = volumes()
        // A null saved id never equals a volume id, so first use goes straight to the internal
        // fallback.
        return vols.firstOrNull { it.id == saved }
            ?: vols.firstOrNull { !it.removable }
            ?: vols.first()
    }

    /** App-private media root for the selected volume. No storage permission needed. */
    private fun mediaDir(): File = currentVolume().root.apply { mkdirs() }

    /**
     * The directory is created before StatFs because StatFs needs an existing path; any failure
     * there reports 0 free and 0 total instead of failing the whole listing.
     */
    private fun volumeMap(v: Volume, current: Boolean): WritableMap {
        val m = Arguments.createMap()
        m.putString("id", v.id)
        m.putString("label", v.label)
        m.putBoolean("removable", v.removable)
        m.putString("dir", v.root.absolutePath)
        m.putBoolean("current", current)
        try {
            v.root.mkdirs()
            val stat = StatFs(v.root.path)
            m.putDouble("freeBytes", stat.availableBytes.toDouble())
            m.putDouble("totalBytes", stat.totalBytes.toDouble())
        } catch (_: Exception) {
            m.putDouble("freeBytes", 0.0)
            m.putDouble("totalBytes", 0.0)
        }
        return m
    }

    @ReactMethod
    fun listStorageVolumes(promise: Promise) {
        try {
            // currentVolume builds the volume list a second time; "current" is then marked by
            // comparing ids.
            val current = currentVolume()
            val arr: WritableArray = Arguments.createArray()
            volumes().forEach { arr.pushMap(volumeMap(it, it.id == current.id)) }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("storage_failed", e.message)
        }
    }

    @ReactMethod
    fun setStorageVolume(id: String, promise: Promise) {
        // Only ids of volumes connected right now are accepted, so a stale id from JavaScript is
        // rejected.
        val volume = volumes().firstOrNull { it.id == id }
        if (volume == null) {
            promise.reject("no_volume", "Esse armazenamento não está conectado.")
            return
        }
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next currentVolume call already sees the new id; files already on the old volume
        // are not moved.
        prefs().edit().putString("volume", id).apply()
        promise.resolve(volumeMap(volume, true))
    }

    @ReactMethod
    fun getStorageInfo(promise: Promise) {
        try {
            val current = currentVolume()
            val dir = current.root.apply { mkdirs() }
            // Free and total bytes describe only the current volume.
            val stat = StatFs(dir.path)
            // Media size counts the files on every volume, not only the current one.
            val usedByMedia = volumes().sumOf { vol ->
                vol.root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            }
            val result: WritableMap = Arguments.createMap()
            result.putString("dir", dir.absolutePath)
            result.putString("volumeId", current.id)
            result.putString("volumeLabel", current.label)
            result.putBoolean("removable", current.removable)
            result.putDouble("freeBytes", stat.availableBytes.toDouble())
            result.putDouble("totalBytes", stat.totalBytes.toDouble())
            result.putDouble("usedByMediaBytes", usedByMedia.toDouble())
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("storage_failed", e.message)
        }
    }

    /** App updates live in cache, not the selected storage volume. */
    private fun updatesDir(): File = File(ctx.applicationContext.cacheDir, "updates").apply { mkdirs() }

    /** True when [file] resolves to a location below [dir]. */
    private fun isInside(dir: File, file: File): Boolean = try {
        // The separator is appended so "/x/media2/a" does not pass for dir "/x/media"; a fileName
        // of "." or "../a" canonicalizes to the dir itself or outside it and is refused.
        file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
    } catch (_: Exception) {
        false
    }

    @ReactMethod
    fun startDownload(spec: ReadableMap, promise: Promise) {
        val jobId = spec.getString("jobId")
        val url = spec.getString("url")
        val fileName = spec.getString("fileName")
        // Missing keys read as null here, and blank strings are refused too.
        if (jobId.isNullOrBlank() || url.isNullOrBlank() || fileName.isNullOrBlank()) {
            promise.reject("invalid_spec", "jobId, url and fileName are required"); return
        }
        // `scratch` downloads go to the cache updates dir instead of the media volume.
        val dir = if (spec.hasKey("scratch") && spec.getBoolean("scratch")) updatesDir() else mediaDir()
        val dest = File(dir, fileName)
        // The check runs on the resolved path, so names such as "../other/file" are rejected
        // before anything is queued.
        if (!isInside(dir, dest)) {
            promise.reject("invalid_spec", "fileName must name a file inside the target folder"); return
        }
        // The title defaults to fileName; the promise resolves even when enqueue refuses the job,
        // with queued set to false.
        val accepted = DownloadManager.enqueue(
            ctx.applicationContext,
            DownloadSpec(jobId, url, dest.absolutePath, spec.getString("title") ?: fileName),
        )
        val result = Arguments.createMap()
        result.putString("filePath", dest.absolutePath)
        result.putBoolean("queued", accepted)
        promise.resolve(result)
    }

    /**
     * Opens a LiveProxy session for the upstream URL. Returns the loopback URL
     * plus the sessionId that recording needs.
     */
    @ReactMethod
    fun proxyOpen(upstreamUrl: String, promise: Promise) {
        try {
            // Timeshift buffers go under the cache dir, never onto the chosen media volume.
            val root = File(ctx.applicationContext.cacheDir, "timeshift")
            val session = LiveProxy.open(root, upstreamUrl)
            val result = Arguments.createMap()
            result.putString("sessionId", session.id)
            result.putString("url", LiveProxy.localUrl(session))
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("proxy_failed", e.message)
        }
    }

    /** Releases the player's hold on the proxy session. */
    @ReactMethod
    fun proxyClose(sessionId: String, promise: Promise) {
        // Always resolves true, whether or not a session with this id exists.
        LiveProxy.releasePlayer(sessionId)
        promise.resolve(true)
    }

    @ReactMethod
    fun proxyStatus(sessionId: String, promise: Promise) {
        val session = LiveProxy.get(sessionId)
        // An unknown or already closed session resolves null instead of rejecting.
        if (session == null) { promise.resolve(null); return }
        val result = Arguments.createMap()
        result.putDouble("bytes", session.bytes.get().toDouble())
        // Buffered size is the span between the live and oldest positions; livePos 5,000,000 with
        // oldestPos 3,000,000 gives 2,000,000 bytes.
        result.putDouble("bufferedBytes", (session.livePos - session.oldestPos).toDouble())
        if (session.error != null) result.putString("error", session.error) else result.putNull("error")
        promise.resolve(result)
    }

    @ReactMethod
    fun startRecording(spec: ReadableMap, promise: Promise) {
        val jobId = spec.getString("jobId")
        val url = spec.getString("url")
        val fileName = spec.getString("fileName")
        if (jobId.isNullOrBlank() || url.isNullOrBlank() || fileName.isNullOrBlank()) {
            promise.reject("invalid_spec", "jobId, url and fileName are required"); return
        }
        val dir = mediaDir()
        val dest = File(dir, fileName)
        if (!isInside(dir, dest)) {
            promise.reject("invalid_spec", "fileName must name a file inside the target folder"); return
        }
        // JavaScript numbers arrive as doubles and are truncated to Long; without the key the cap
        // is 4 × 60 × 60,000 = 14,400,000 ms, four hours.
        val maxMs = if (spec.hasKey("maxDurationMs")) spec.getDouble("maxDurationMs").toLong() else 4 * 60 * 60_000L
        val recording = RecordingSpec(jobId, url, dest.absolutePath, spec.getString("title") ?: fileName, maxMs)
        // A proxySessionId that no longer maps to a live session yields null, so recording falls
        // back to RecordingManager.start instead of failing.
        val session = spec.takeIf { it.hasKey("proxySessionId") }?.getString("proxySessionId")
            ?.let { LiveProxy.get(it) }
        // startFromSession is only used when the player's proxy session is still open.
        val started = if (session != null) {
            RecordingManager.startFromSession(ctx.applicationContext, recording, session)
        } else {
            RecordingManager.start(ctx.applicationContext, recording)
        }
        val result = Arguments.createMap()
        result.putString("filePath", dest.absolutePath)
        result.putBoolean("started", started)
        promise.resolve(result)
    }

    @ReactMethod
    fun stopRecording(jobId: String, promise: Promise) {
        // The manager's result goes to JavaScript unchanged.
        promise.resolve(RecordingManager.stop(jobId))
    }

    /** Schedules a recording between startAtMs and endAtMs through RecordingAlarms. */
    @ReactMethod
    fun scheduleRecording(spec: ReadableMap, promise: Promise) {
        val scheduleId = spec.getString("scheduleId")
        val jobId = spec.getString("jobId")
        val url = spec.getString("url")
        val fileName = spec.getString("fileName")
        if (scheduleId.isNullOrBlank() || jobId.isNullOrBlank() || url.isNullOrBlank() || fileName.isNullOrBlank()) {
            promise.reject("invalid_spec", "scheduleId, jobId, url and fileName are required"); return
        }
        val dir = mediaDir()
        val dest = File(dir, fileName)
        if (!isInside(dir, dest)) {
            promise.reject("invalid_spec", "fileName must name a file inside the target folder"); return
        }
        // startAtMs and endAtMs are read as doubles and truncated to Long milliseconds; only the
        // string keys are checked above.
        val recording = ScheduledRecording(
            scheduleId = scheduleId,
            jobId = jobId,
            url = url,
            filePath = dest.absolutePath,
            title = spec.getString("title") ?: fileName,
            startAtMs = spec.getDouble("startAtMs").toLong(),
            endAtMs = spec.getDouble("endAtMs").toLong(),
        )
        // The promise resolves with the target path right after scheduling; nothing is recorded
        // until the alarm fires.
        RecordingAlarms.schedule(ctx.applicationContext, recording)
        val result = Arguments.createMap()
        result.putString("filePath", dest.absolutePath)
        promise.resolve(result)
    }

    @ReactMethod
    fun cancelScheduledRecording(scheduleId: String, promise: Promise) {
        // Resolves true regardless of whether the schedule existed.
        RecordingAlarms.cancel(ctx.applicationContext, scheduleId)
        promise.resolve(true)
    }

    /** Returns the ids of the recordings that are currently scheduled. */
    @ReactMethod
    fun listScheduledRecordings(promise: Promise) {
        val arr: WritableArray = Arguments.createArray()
        // Only schedule ids are returned; the other recording details stay on the native side.
        RecordingAlarms.all(ctx.applicationContext).forEach { arr.pushString(it.scheduleId) }
        promise.resolve(arr)
    }

    @ReactMethod
    fun currentRecording(promise: Promise) {
        // Whatever currentJobId returns, including null, is passed to JavaScript as is.
        promise.resolve(RecordingManager.currentJobId())
    }

    @ReactMethod
    fun cancelDownload(jobId: String, deleteFile: Boolean, promise: Promise) {
        // deleteFile is forwarded so the manager decides whether the partial file is removed.
        promise.resolve(DownloadManager.cancel(jobId, deleteFile))
    }

    @ReactMethod
    fun deleteFile(path: String, promise: Promise) {
        try {
            val f = File(path)
            // A file that is already gone counts as deleted; false means it existed and delete()
            // failed.
            promise.resolve(!f.exists() || f.delete())
        } catch (e: Exception) {
            promise.reject("delete_failed", e.message)
        }
    }

    @ReactMethod
    fun fileSize(path: String, promise: Promise) {
        val f = File(path)
        // -1.0 marks a missing file, so an existing empty file (0.0) can be told apart.
        promise.resolve(if (f.exists()) f.length().toDouble() else -1.0)
    }

    /** Version code, version name and package name of the installed app. */
    @ReactMethod
    fun appInfo(promise: Promise) {
        try {
            val appContext = ctx.applicationContext
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            // From API 28, longVersionCode also carries the major version part; older releases
            // only have the int versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            val result = Arguments.createMap()
            result.putDouble("versionCode", code.toDouble())
            result.putString("versionName", info.versionName ?: "")
            result.putString("packageName", appContext.packageName)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("app_info_failed", e.message)
        }
    }

    /**
     * Verifies the sha256 of a downloaded APK, then opens the system installer.
     * Returns "started" once the installer is launched, or "permission" when
     * installs from unknown sources still have to be allowed.
     */
    @ReactMethod
    fun installApk(path: String, sha256: String, promise: Promise) {
        try {
            val file = File(path)
            if (!file.exists()) { promise.reject("missing", "Arquivo da atualização não encontrado"); return }
            // The whole file is hashed in 256 KiB chunks, so large APKs are never held in memory
            // at once.
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            java.io.FileInputStream(file).use { stream ->
                val buffer = ByteArray(256 * 1024); var read: Int
                // read returns -1 only at end of stream, so a zero-byte read keeps looping instead
                // of ending the hash early.
                while (stream.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
            }
            // Each byte becomes two lowercase hex digits, 64 characters in all; the comparison
            // below ignores case, so an uppercase sha256 also matches.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // On mismatch the file is deleted, so a retry has to download it again.
            if (!actual.equals(sha256, ignoreCase = true)) {
                file.delete()
                promise.reject("bad_hash", "O arquivo baixado não confere (sha256). Tente de novo.")
                return
            }
            val appContext = ctx.applicationContext
            // Unknown-source installs need a per-app grant from API 26; the settings screen opens
            // and "permission" is returned, so JavaScript must call installApk again once the user
            // allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appContext.packageManager.canRequestPackageInstalls()) {
                val settings = android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:${appContext.packageName}"),
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(settings)
                promise.resolve("permission")
                return
            }
            // The authority is the package name plus ".fileprovider"; if no provider with that
            // authority covers the cache updates folder, this throws and the call rejects with
            // install_failed.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                appContext, "${appContext.packageName}.fileprovider", file,
            )
            val install = android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(install)
            // Does NOT delete the file: the installer reads it after handoff.
            promise.resolve("started")
        } catch (e: Exception) {
            // Some exceptions carry no message, so the class name is used to keep the rejection
            // readable.
            promise.reject("install_failed", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Package name and version of the current WebView provider. Only available on API 26+. */
    @ReactMethod
    fun webViewInfo(promise: Promise) {
        try {
            // On older releases, a null provider or any failure all resolve null, never reject.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) android.webkit.WebView.getCurrentWebViewPackage() else null
            if (info == null) { promise.resolve(null); return }
            val result = Arguments.createMap()
            result.putString("packageName", info.packageName)
            result.putString("versionName", info.versionName ?: "")
            promise.resolve(result)
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun listActive(promise: Promise) {
        val arr: WritableArray = Arguments.createArray()
        // Each snapshot entry is split into id, bytes received and total bytes.
        DownloadManager.snapshot().forEach { (id, bytes, total) ->
            val m: WritableMap = Arguments.createMap()
            m.putString("jobId", id); m.putDouble("bytes", bytes.toDouble()); m.putDouble("totalBytes", total.toDouble())
            arr.pushMap(m)
        }
        promise.resolve(arr)
    }

    // Required by NativeEventEmitter.
    @ReactMethod fun addListener(eventName: String) {}
    /**
     * Both stay empty because events are emitted whenever the listener fires, whatever the number
     * of JavaScript subscribers.
     */
    @ReactMethod fun removeListeners(count: Int) {}
}
