/*
 * Covers the storage-volume choice and the APK self-update helpers of the native media module.
 * device() builds a context whose external files dirs are three directories under a test root, and
 * registers two removable volumes with the StorageManager shadow. Volume tests create several
 * module instances on that same context, so a choice made in one instance can be checked in the
 * next. Install tests write an APK into cacheDir/updates, call installApk with its SHA-256, and
 * inspect the activity Robolectric records as started.
 */
package com.daltanor.media

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import com.daltanor.JsHost
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class StorageUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media: NativeMediaModule = JsHost().module(NativeMediaPackage())

    /**
     * Lets a test target a module built on a custom context. By default it uses the one built on
     * the plain application.
     */
    private fun call(module: NativeMediaModule = media, block: NativeMediaModule.(JsPromise) -> Unit) = JsPromise().also { module.block(it) }.await()

    /** A device with the app's internal external-files dir and two USB sticks, one without a label. */
    private fun device(): Context {
        // The three dirs stand for internal storage and two sticks. The sticks are matched to the
        // volumes registered below by path.
        val root = File(app.filesDir.parentFile, "volumes")
        val dirs = listOf("internal", "usb1", "usb2").map { File(root, "$it/Android/data/com.daltanor/files").apply { mkdirs() } }
        val storage = shadowOf(app.getSystemService(Context.STORAGE_SERVICE) as StorageManager)
        storage.addStorageVolume(StorageVolumeBuilder("u1", File(root, "usb1"), "Meu USB", Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("AAAA-0001").build())
        // This volume has an empty label, so the listing must fall back to a default name.
        storage.addStorageVolume(StorageVolumeBuilder("u2", File(root, "usb2"), "", Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("BBBB-0002").build())
        return object : ContextWrapper(app) {
            // Returning this means any code that reaches for the application context still sees
            // the overridden external dirs.
            override fun getApplicationContext(): Context = this
            override fun getExternalFilesDirs(type: String?): Array<File> = dirs.toTypedArray()
        }
    }

    @Test
    fun volumesAreListedChosenAndRemembered() {
        val device = device()
        val module: NativeMediaModule = JsHost(device).module(NativeMediaPackage())
        val internalMedia = File(device.getExternalFilesDirs(null)[0], "media")
        // The shadow uses 4096-byte blocks: 100 total, 50 free, 40 available. The expected
        // freeBytes is 40 × 4096 = 163,840, which comes from the available count.
        ShadowStatFs.registerStats(internalMedia, 100, 50, 40)
        val list = call(module) { listStorageVolumes(it) }.value as JavaOnlyArray
        val volumes = (0 until list.size()).map { list.getMap(it)!! }
        // Internal storage is listed first with id "internal", and the sticks follow under their
        // filesystem UUIDs.
        assertEquals(listOf("internal", "AAAA-0001", "BBBB-0002"), volumes.map { it.getString("id") })
        // The internal volume gets a fixed label, and the empty USB label is replaced with
        // "Pendrive".
        assertEquals(listOf("Armazenamento interno", "Meu USB", "Pendrive"), volumes.map { it.getString("label") })
        assertEquals(listOf(true, false, false), volumes.map { it.getBoolean("current") })
        assertEquals(internalMedia.path, volumes[0].getString("dir"))
        assertEquals(40.0 * 4096, volumes[0].getDouble("freeBytes"), 0.0)
        assertEquals(100.0 * 4096, volumes[0].getDouble("totalBytes"), 0.0)

        // An id matching no volume is rejected with code no_volume.
        assertEquals("no_volume", call(module) { setStorageVolume("CCCC-0003", it) }.code)
        assertEquals(true, call(module) { setStorageVolume("AAAA-0001", it) }.map().getBoolean("current"))
        File(internalMedia, "old.ts").writeBytes(ByteArray(300))
        // A new module on the same context must pick up the remembered USB choice, so its download
        // lands under usb1.
        val again: NativeMediaModule = JsHost(device).module(NativeMediaPackage())
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("x".repeat(200))) }
        val path = call(again) { startDownload(JavaOnlyMap.of("jobId", "vol", "url", server.url("/f").toString(), "fileName", "f.ts"), it) }.map().getString("filePath")!!
        assertTrue(path, path.endsWith("usb1/Android/data/com.daltanor/files/media/f.ts"))
        waitUntil("the download") { File(path).length() == 200L }
        server.shutdown()
        val info = call(again) { getStorageInfo(it) }.map()
        assertEquals(listOf("AAAA-0001", "Meu USB"), listOf(info.getString("volumeId"), info.getString("volumeLabel")))
        // 500 = the 300-byte old.ts on internal storage + the 200-byte f.ts on usb1, so media is
        // counted across volumes and not only on the chosen one.
        assertEquals(500.0, info.getDouble("usedByMediaBytes"), 0.0)
    }

    private fun apk(bytes: ByteArray) = File(app.cacheDir, "updates/app.apk").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun installApkVerifiesThenHandsTheFileToTheInstaller() {
        val bytes = "PK-apk".toByteArray()
        val file = apk(bytes)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("started", call { installApk(file.path, sha256(bytes).uppercase(), it) }.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is shared through the app's FileProvider under its updates path, with a read
        // grant rather than a file URI.
        assertEquals("content://com.daltanor.fileprovider/updates/app.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The verified APK is kept after the hand-off to the installer.
        assertTrue(file.exists())

        val info = call { appInfo(it) }.map()
        assertEquals(listOf(1.0, "1.0.0", "com.daltanor"), listOf(info.getDouble("versionCode"), info.getString("versionName"), info.getString("packageName")))
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        assertEquals("com.android.webview 120.0", call { webViewInfo(it) }.map().let { "${it.getString("packageName")} ${it.getString("versionName")}" })
    }

    @Test
    fun installApkRefusals() {
        // A missing file is refused with code missing before any hash check.
        assertEquals("missing", call { installApk(File(app.cacheDir, "none.apk").path, "00", it) }.code)
        val bad = apk("x".toByteArray())
        assertEquals("bad_hash", call { installApk(bad.path, sha256("y".toByteArray()), it) }.code)
        // A hash mismatch rejects with bad_hash and also deletes the downloaded file.
        assertFalse(bad.exists())
        val bytes = "ok".toByteArray()
        val file = apk(bytes)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without install permission, the promise resolves with "permission" rather than
        // rejecting. It also opens the unknown-sources settings screen for this package.
        assertEquals("permission", call { installApk(file.path, sha256(bytes), it) }.value)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.daltanor", settings.data.toString())
        ShadowWebView.setCurrentWebViewPackage(null)
        // When no WebView package is present, webViewInfo resolves to null.
        assertNull(call { webViewInfo(it) }.value)
    }
}
