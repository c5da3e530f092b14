package com.daltanor.ingest

import java.io.IOException
import java.io.Reader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Streaming XMLTV reader built on XmlPullParser; the document is never held in memory.
 *
 * Emits channel id+display-name pairs, and programmes as
 * (channelID, startEpoch, stopEpoch, title, description). Tolerant of malformed input
 * WITHIN a well-formed document: programmes with a missing title, an unparseable/inverted
 * time, or an unwanted channel are counted and skipped, never thrown. A structurally broken
 * document (not a `<tv>` root, or truncated) throws XmlPullParserException.
 */
class XmltvStreamParser(private val reader: Reader) {

    /**
     * Mutated in place during a parse; the same instance is handed to onProgress, so a sink sees
     * live values rather than a snapshot.
     */
    class Counters {
        var channelsSeen: Long = 0
        var programmesSeen: Long = 0
        var unwanted: Long = 0 // dropped by the Sink's row gate
        var noChannel: Long = 0 // no/blank channel id
        var noTitle: Long = 0
        var badTime: Long = 0 // unparseable or inverted start/stop
    }

    /** SAX-style callbacks. Return value of [wantProgramme] gates retention. */
    interface Sink {
        fun onChannel(id: String, displayName: String)
        fun wantProgramme(channelId: String, startEpoch: Long, endEpoch: Long): Boolean
        fun onProgramme(
            channelId: String,
            startEpoch: Long,
            endEpoch: Long,
            title: String,
            description: String?,
        )
        /** Optional progress tick (every [progressEvery] channel/programme elements). Default: continue. */
        fun onProgress(counters: Counters): Boolean = true
    }

    val counters = Counters()
    var progressEvery = 2000

    // Set when END_DOCUMENT is reached inside an open element.
    private var truncated = false

    fun parse(sink: Sink) {
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        parser.setInput(reader)

        var evt = parser.eventType
        var sawRoot = false
        var events = 0
        while (evt != XmlPullParser.END_DOCUMENT) {
            if (evt == XmlPullParser.START_TAG) {
                if (!sawRoot) {
                    if (parser.name != "tv") {
                        throw XmlPullParserException("not an XMLTV document (root <${parser.name}>)")
                    }
                    sawRoot = true
                }
                // Any depth is matched, so a channel or programme element nested inside another
                // unknown element is still read.
                val counted = when (parser.name) {
                    "channel" -> {
                        counters.channelsSeen++
                        readChannel(parser, sink)
                        true
                    }
                    "programme" -> {
                        counters.programmesSeen++
                        readProgramme(parser, sink)
                        true
                    }
                    else -> false
                }
                if (counted) {
                    events++
                    if (events % progressEvery == 0 && !sink.onProgress(counters)) return
                }
                // A helper hit END_DOCUMENT; calling next() again after that would throw, so leave
                // the loop and report truncation below.
                if (truncated) break
            }
            evt = parser.next()
        }
        // A nonzero depth catches truncation between elements, which no helper sees; if no <tv>
        // start tag ever appeared, the loop ends without throwing.
        if (truncated || (sawRoot && parser.depth != 0)) {
            // END_DOCUMENT reached with unclosed tags = truncated document.
            throw XmlPullParserException("truncated XMLTV document")
        }
        sink.onProgress(counters)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readChannel(parser: XmlPullParser, sink: Sink) {
        val id = parser.getAttributeValue(null, "id")?.trim()
        var displayName: String? = null
        val depth = parser.depth
        while (true) {
            val evt = parser.next()
            if (evt == XmlPullParser.END_DOCUMENT) {
                truncated = true
                return
            }
            // Exits on the END_TAG at our own level.
            if (evt == XmlPullParser.END_TAG && parser.depth == depth) {
                // Blank id or name drops the channel silently; no counter records it.
                if (!id.isNullOrEmpty() && !displayName.isNullOrEmpty()) {
                    sink.onChannel(id, displayName)
                }
                return
            }
            // Only the first display-name is kept; later ones are ignored.
            if (evt == XmlPullParser.START_TAG && parser.name == "display-name" && displayName == null) {
                displayName = readText(parser).trim()
            }
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readProgramme(parser: XmlPullParser, sink: Sink) {
        val channelId = parser.getAttributeValue(null, "channel")?.trim()
        val start = parser.getAttributeValue(null, "start")?.let { XmltvTime.parse(it) }
        val stop = parser.getAttributeValue(null, "stop")?.let { XmltvTime.parse(it) }
        val depth = parser.depth

        // Checks run in this order, so each skipped programme adds to exactly one counter:
        // channel, then time, then the sink gate.
        if (channelId.isNullOrEmpty()) {
            counters.noChannel++
            skip(parser, depth)
            return
        }
        if (start == null || stop == null || stop <= start) {
            counters.badTime++
            skip(parser, depth)
            return
        }
        // Asked before the body is read, so an unwanted programme costs only a skip, never title
        // or description text.
        if (!sink.wantProgramme(channelId, start, stop)) {
            counters.unwanted++
            skip(parser, depth)
            return
        }

        var title: String? = null
        var description: String? = null
        while (true) {
            val evt = parser.next()
            if (evt == XmlPullParser.END_DOCUMENT) {
                truncated = true
                return
            }
            // See readChannel: exits on the END_TAG at our own level.
            if (evt == XmlPullParser.END_TAG && parser.depth == depth) {
                break
            }
            if (evt == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "title" -> if (title == null) title = readText(parser).trim()
                    "desc" -> if (description == null) description = readText(parser).trim()
                }
            }
        }
        // Checked only after the whole body is read, so a titleless programme still went through
        // wantProgramme and is counted as noTitle, not unwanted.
        if (title.isNullOrEmpty()) {
            counters.noTitle++
            return
        }
        // A blank desc is passed on as null, never as an empty string.
        sink.onProgramme(channelId, start, stop, title, description?.ifEmpty { null })
    }

    /** Collect the text of the current element's children (cursor must be on its START_TAG). */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        val depth = parser.depth
        val sb = StringBuilder()
        while (true) {
            val evt = parser.next()
            // Bail on truncation so a runaway element can't read past the end of the document.
            if (evt == XmlPullParser.END_DOCUMENT) {
                truncated = true
                break
            }
            // Nested child elements do not end the read; their text is appended as well, e.g.
            // <title>a<b>c</b></title> gives "ac".
            if (evt == XmlPullParser.END_TAG && parser.depth == depth) {
                break
            }
            if (
                evt == XmlPullParser.TEXT ||
                evt == XmlPullParser.CDSECT ||
                evt == XmlPullParser.ENTITY_REF
            ) {
                sb.append(parser.text)
            }
        }
        return sb.toString()
    }

    /** Skip to the matching END_TAG for the current element (cursor on its START_TAG). */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun skip(parser: XmlPullParser, depth: Int) {
        var evt: Int
        // The depth is the START_TAG's own; the END_TAG of the same element reports that same
        // depth, which ends the loop.
        do {
            evt = parser.next()
            if (evt == XmlPullParser.END_DOCUMENT) {
                truncated = true
                return
            }
        } while (evt != XmlPullParser.END_TAG || parser.depth != depth)
    }
}
