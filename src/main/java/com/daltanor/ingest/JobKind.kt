/*
 * Maps each job kind to its wire string and parses that string back.
 */
package com.daltanor.ingest

enum class JobKind(val wire: String) {
    PLAYLIST("playlist"),
    EPG("epg");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or unknown input returns null.
         */
        fun parse(s: String?): JobKind? = values().firstOrNull { it.wire == s }
    }
}
