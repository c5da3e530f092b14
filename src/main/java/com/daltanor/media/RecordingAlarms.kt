package com.daltanor.media

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import kotlin.math.max

/**
 * Agendamento exato de gravações com o processo morto. Usa
 * `AlarmManager.setExactAndAllowWhileIdle`; no disparo entrega o [ACTION_FIRE]
 * com extra [EXTRA_SCHEDULE_ID] pro [RecordingAlarmReceiver].
 *
 * Specs ficam em `SharedPreferences` (`yaiptv.recording_alarms`) como JSON,
 * o que permite reagendá-las depois via [rearmAll].
 */
object RecordingAlarms {

    /**
     * The store name must stay stable, or specs saved under the old name are no longer found by
     * get, all or rearmAll.
     */
    private const val PREFS = "yaiptv.recording_alarms"
    const val ACTION_FIRE = "com.daltanor.media.RECORDING_ALARM"
    const val EXTRA_SCHEDULE_ID = "scheduleId"

    fun schedule(context: Context, spec: ScheduledRecording) {
        // The spec is saved before arming, so rearmAll can still restore it if arming throws.
        prefs(context).edit().putString(spec.scheduleId, spec.toJson()).apply()
        arm(context, spec)
    }

    fun cancel(context: Context, scheduleId: String) {
        prefs(context).edit().remove(scheduleId).apply()
        // Matching ignores extras, so this cancels the armed alarm only because action, receiver
        // and request code are rebuilt exactly as in arm.
        alarmManager(context).cancel(pendingIntent(context, scheduleId))
    }

    fun get(context: Context, scheduleId: String): ScheduledRecording? =
        prefs(context).getString(scheduleId, null)?.let { ScheduledRecording.fromJson(it) }

    /**
     * Non-string values are skipped, and so are entries for which fromJson returns null.
     */
    fun all(context: Context): List<ScheduledRecording> =
        prefs(context).all.values.mapNotNull { (it as? String)?.let { json -> ScheduledRecording.fromJson(json) } }

    /**
     * Reagenda todos os alarmes persistidos. Specs cujo
     * [ScheduledRecording.endAtMs] já passou são purgadas silenciosamente.
     */
    fun rearmAll(context: Context, nowMs: Long = System.currentTimeMillis()) {
        all(context).forEach { spec ->
            if (spec.endAtMs <= nowMs) {
                prefs(context).edit().remove(spec.scheduleId).apply()
            } else {
                arm(context, spec, nowMs)
            }
        }
    }

    /** Momento do disparo: o início da spec, ou daqui a 1s se ela já começou. */
    fun triggerAt(spec: ScheduledRecording, nowMs: Long): Long =
        max(spec.startAtMs, nowMs + 1000L)

    private fun arm(context: Context, spec: ScheduledRecording, nowMs: Long = System.currentTimeMillis()) {
        val am = alarmManager(context)
        val pi = pendingIntent(context, spec.scheduleId)
        // Se a spec já começou, cai pro disparo quase-imediato.
        val triggerAtMs = triggerAt(spec, nowMs)
        // Em Android 12+ sem permissão de alarme exato, `setExactAndAllowWhileIdle`
        // levanta SecurityException. Cai pra `setAndAllowWhileIdle`, que ainda
        // cumpre Doze mas com até alguns minutos de atraso.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // This path can fire minutes late, so the recording may start after startAtMs.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
        }
    }

    /**
     * Equal IDs give an equal request code and intent, so FLAG_UPDATE_CURRENT reuses one slot and
     * rescheduling an ID replaces its alarm.
     */
    private fun pendingIntent(context: Context, scheduleId: String): PendingIntent {
        val intent = Intent(context, RecordingAlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_SCHEDULE_ID, scheduleId)
        // Request code = hashCode do ID — cada agendamento tem slot próprio.
        return PendingIntent.getBroadcast(
            context,
            scheduleId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
