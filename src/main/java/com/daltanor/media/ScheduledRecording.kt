/*
 * Holds one future recording's ids, source URL, output path, title and time window, and turns it
 * into a JSON object string and back; parsing returns null rather than throwing on bad input.
 */
package com.daltanor.media

import org.json.JSONException
import org.json.JSONObject

/**
 * A scheduled (future) recording, serializable to and from JSON.
 */
data class ScheduledRecording(
    val scheduleId: String,
    val jobId: String,
    val url: String,
    val filePath: String,
    val title: String,
    val startAtMs: Long,
    val endAtMs: Long
) {
    /**
     * Keys match the property names that fromJson reads, so a round trip gives back an equal
     * instance.
     */
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("scheduleId", scheduleId).put("jobId", jobId).put("url", url)
        .put("filePath", filePath).put("title", title)
        .put("startAtMs", startAtMs).put("endAtMs", endAtMs)
        .toString()

    companion object {
        /** Returns null when the text is not valid JSON or a field is missing. */
        fun fromJson(text: String): ScheduledRecording? = try {
            // Malformed text or a missing key throws here and lands in the catch below, yielding
            // null.
            val json = JSONObject(text)
            ScheduledRecording(
                scheduleId = json.getString("scheduleId"),
                jobId = json.getString("jobId"),
                url = json.getString("url"),
                filePath = json.getString("filePath"),
                title = json.getString("title"),
                startAtMs = json.getLong("startAtMs"),
                endAtMs = json.getLong("endAtMs")
            )
        } catch (e: Exception) { null }
    }
}
