/*
 * Checks scheduled recordings through Robolectric's AlarmManager shadow. scheduleRecording stores
 * a spec and arms one alarm per scheduleId. Firing that alarm's PendingIntent and idling the main
 * looper delivers the broadcast that starts the recording or drops a late schedule. A simulated
 * reboot clears every alarm and sends a boot action, after which the stored schedules that are
 * still valid must be armed again. The alarms shadow and the application are shared by all
 * helpers, and start and end times are given as offsets from the current time.
 */
package com.daltanor.media

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.daltanor.JsHost
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduledRecordingTest {
    private val server = MockWebServer().apply { start() }
    private val host = JsHost()
    private val media: NativeMediaModule = host.module(NativeMediaPackage())
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After fun stop() = server.shutdown()

    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()
    /**
     * startInMs and endInMs are offsets from now. They are sent as doubles, the way JS numbers
     * arrive.
     */
    private fun schedule(id: String, startInMs: Long, endInMs: Long, fileName: String? = "$id.ts"): JsPromise {
        val now = System.currentTimeMillis()
        val spec = JavaOnlyMap.of("scheduleId", id, "jobId", "job-$id", "url", server.url("/ch").toString(), "fileName", fileName,
            "title", "Jogo", "startAtMs", (now + startInMs).toDouble(), "endAtMs", (now + endInMs).toDouble())
        return call { media.scheduleRecording(spec, it) }
    }
    /**
     * Lists the stored schedule ids in sorted order, so comparisons do not depend on storage
     * order.
     */
    private fun scheduled() = (call { media.listScheduledRecordings(it) }.value as JavaOnlyArray).toArrayList().map { it as String }.sorted()
    /**
     * send() only queues the broadcast, and idling the main looper delivers it before the next
     * assertion.
     */
    private fun fire(alarm: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm) {
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the scheduleId extra from each armed alarm's saved intent, so the test can see which
     * schedules have live alarms.
     */
    private fun armed() = alarms.scheduledAlarms.map { shadowOf(it.operation!!).savedIntent.getStringExtra("scheduleId")!! }.sorted()

    /** Alarms don't survive a reboot; the boot broadcast reaches the receiver the manifest declares. */
    private fun reboot(action: String) {
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The shadow keeps alarms across the simulated reboot, so they are cancelled here to mimic
        // a real restart.
        alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alarmStartsTheRecordingForTheTimeLeft() {
        val first = schedule("s1", 60_000, 120_000).map()
        assertTrue(first.getString("filePath")!!.endsWith("/media/s1.ts"))
        assertEquals(listOf("s1"), scheduled())
        // The alarm fires about 60 s ahead, with 5 s of slack for time spent since the schedule
        // call.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis() in 55_000..60_000)

        // Rescheduling the same id replaces the entry and its alarm. Because the start is in the
        // past, the alarm is set to fire almost at once.
        schedule("s1", -10_000, 1_500)
        assertEquals(listOf("s1"), scheduled())
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..1_000)

        server.enqueue(MockResponse().setBody(Buffer().write(bytes(1_000_000))).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS))
        fire(alarm)
        // Firing consumes the schedule, so the list is empty while job-s1 records.
        assertEquals(emptyList<String>(), scheduled())
        assertEquals("job-s1", call { media.currentRecording(it) }.value)
        val done = host.awaitEvent("job-s1", "done").getDouble("bytes")
        assertTrue("recorded $done", done in 1.0..400_000.0)
        waitUntil("the recorder to be free") { call { media.currentRecording(it) }.value == null }
    }

    @Test
    fun bootRearmsLateAlarmsStartNothingAndCancelRemoves() {
        // The end time has already passed when the alarm fires, so nothing starts and the schedule
        // is removed.
        schedule("late", -60_000, -1)
        fire(alarms.scheduledAlarms.single())
        assertEquals(null, call { media.currentRecording(it) }.value)
        assertEquals(emptyList<String>(), scheduled())

        schedule("a", 60_000, 120_000); schedule("b", -5_000, 60_000); schedule("past", -60_000, -1)
        // After the boot broadcast, "past" is dropped, and "a" (future) and "b" (already started,
        // still running) are both re-armed.
        reboot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf("a", "b"), scheduled())
        assertEquals(listOf("a", "b"), armed())

        call { media.cancelScheduledRecording("a", it) }
        assertEquals(listOf("b"), scheduled())
        assertEquals(listOf("b"), armed())
        // The QUICKBOOT_POWERON action triggers the same re-arm as BOOT_COMPLETED, and the
        // cancelled "a" stays gone.
        reboot("android.intent.action.QUICKBOOT_POWERON")
        assertEquals(listOf("b"), armed())

        // A path-escaping or null fileName is rejected with code invalid_spec.
        for (bad in listOf("../x.ts", null)) assertEquals("invalid_spec", schedule("x", 0, 1, bad).code)
    }
}
