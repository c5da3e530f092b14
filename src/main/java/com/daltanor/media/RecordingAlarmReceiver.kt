package com.daltanor.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires at a record-at alarm and hands the spec to RecordingManager; after a
 * boot it re-arms all scheduled alarms.
 */
class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // QUICKBOOT_POWERON is a non-standard boot broadcast some devices send instead of
            // BOOT_COMPLETED.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> RecordingAlarms.rearmAll(context)
            RecordingAlarms.ACTION_FIRE -> {
                val id = intent.getStringExtra(RecordingAlarms.EXTRA_SCHEDULE_ID) ?: return
                val spec = RecordingAlarms.get(context, id) ?: return
                // Fired alarms are one-shot: cancelled before starting, so a
                // refused start stays refused.
                RecordingAlarms.cancel(context, id)
                start(context, spec)
            }
        }
    }

    companion object {
        /**
         * Spec → recording job, with the remaining duration. For a spec whose
         * end already passed this starts nothing and returns false.
         */
        fun start(context: Context, spec: ScheduledRecording, nowMs: Long = System.currentTimeMillis()): Boolean {
            // A late alarm records only the time left until the scheduled end, e.g. end at 21:00
            // firing at 20:45 gives 15 minutes.
            val remaining = spec.endAtMs - nowMs
            if (remaining <= 0) return false
            return RecordingManager.start(
                context,
                RecordingSpec(spec.jobId, spec.url, spec.filePath, spec.title, remaining)
            )
        }
    }
}
