/*
 * Converts a session's time series and event lists to and from JSON strings. Encoding rounds each
 * double to a fixed number of decimals per field. Decoding is lenient: it fills missing fields
 * with defaults, skips malformed entries, and returns empty results for null, blank or unparsable
 * input instead of throwing.
 */
package com.brilano.gait.data

import org.json.JSONArray
import org.json.JSONObject

object SessionSeriesCodec {

    private fun round(v: Double, digits: Int): Double {
        // NaN and infinities become 0.0, because org.json rejects non-finite numbers.
        if (v.isNaN() || v.isInfinite()) return 0.0
        var f = 1.0
        // f ends up as 10^digits. With digits 2, 1.23456 becomes round(123.456)/100 = 1.23.
        repeat(digits) { f *= 10.0 }
        return (Math.round(v * f) / f)
    }

    fun encodeSeries(points: List<SeriesPoint>): String {
        val arr = JSONArray()
        for (p in points) {
            val o = JSONObject()
            o.put("t", p.t)
            o.put("cadence", round(p.cadence, 2))
            o.put("speed", round(p.speed, 3))
            o.put("isWalking", p.isWalking)
            o.put("gaitScore", round(p.gaitScore, 1))
            o.put("eLow", round(p.eLow, 4))
            o.put("eHigh", round(p.eHigh, 4))
            o.put("steps", p.steps)
            arr.put(o)
        }
        return arr.toString()
    }

    fun decodeSeries(json: String?): List<SeriesPoint> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val list = ArrayList<SeriesPoint>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped instead of failing the whole array.
                val o = arr.optJSONObject(i) ?: continue
                // A missing "t" decodes as 0.
                list.add(
                    SeriesPoint(
                        t = o.optLong("t"),
                        cadence = o.optDouble("cadence", 0.0),
                        speed = o.optDouble("speed", 0.0),
                        isWalking = o.optBoolean("isWalking", false),
                        gaitScore = o.optDouble("gaitScore", 0.0),
                        eLow = o.optDouble("eLow", 0.0),
                        eHigh = o.optDouble("eHigh", 0.0),
                        steps = o.optInt("steps", 0)
                    )
                )
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * All times and interval ends are rounded to two decimals, and each interval becomes a
     * two-element array [start, end].
     */
    fun encodeEvents(
        turns: List<Double>,
        freezes: List<Pair<Double, Double>>,
        turnSpans: List<Pair<Double, Double>> = emptyList()
    ): String {
        val obj = JSONObject()
        val ta = JSONArray()
        for (t in turns) ta.put(round(t, 2))
        val fa = JSONArray()
        for ((s, e) in freezes) {
            val pair = JSONArray()
            pair.put(round(s, 2)); pair.put(round(e, 2))
            fa.put(pair)
        }
        obj.put("turns", ta)
        obj.put("freezes", fa)
        val sa = JSONArray()
        for ((s, e) in turnSpans) {
            val pair = JSONArray()
            pair.put(round(s, 2)); pair.put(round(e, 2))
            sa.put(pair)
        }
        obj.put("turnSpans", sa)
        return obj.toString()
    }

    fun decodeEvents(json: String?): SessionEvents {
        // Both empty fallbacks rely on SessionEvents' default of no turn spans.
        if (json.isNullOrBlank()) return SessionEvents(emptyList(), emptyList())
        return try {
            val obj = JSONObject(json)
            val turns = ArrayList<Double>()
            val ta = obj.optJSONArray("turns")
            if (ta != null) for (i in 0 until ta.length()) turns.add(ta.optDouble(i, 0.0))
            val freezes = ArrayList<Pair<Double, Double>>()
            val fa = obj.optJSONArray("freezes")
            if (fa != null) {
                for (i in 0 until fa.length()) {
                    val pair = fa.optJSONArray(i) ?: continue
                    // Freeze intervals are kept as read, even when the end is not after the start.
                    freezes.add(Pair(pair.optDouble(0, 0.0), pair.optDouble(1, 0.0)))
                }
            }
            val turnSpans = ArrayList<Pair<Double, Double>>()
            val sa = obj.optJSONArray("turnSpans")
            if (sa != null) {
                for (i in 0 until sa.length()) {
                    val pair = sa.optJSONArray(i) ?: continue
                    val s = pair.optDouble(0, 0.0)
                    val e = pair.optDouble(1, 0.0)
                    // Turn spans whose end is not after their start are dropped, for example [5.0,
                    // 5.0] or [6.0, 4.0].
                    if (e > s) turnSpans.add(Pair(s, e))
                }
            }
            SessionEvents(turns, freezes, turnSpans)
        } catch (_: Exception) {
            SessionEvents(emptyList(), emptyList())
        }
    }
}
