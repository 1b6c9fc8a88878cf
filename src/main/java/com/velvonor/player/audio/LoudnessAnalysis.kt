/*
 * Builds an ffmpeg loudnorm measurement command and turns the JSON report it prints into a gain in
 * dB. The target is -14 LUFS, with the true peak kept under -1 dBTP.
 */
package com.velvonor.player.audio

import org.json.JSONObject
import kotlin.math.min

object LoudnessAnalysis {
    const val CACHE_VERSION = "r128-v1"
    const val FILTER = "loudnorm=I=-14:TP=-1:LRA=20:print_format=json"

    fun gainFromOutput(output: String): Float? {
        return try {
            // Takes the last flat brace block that mentions input_i, because the report follows
            // other log text. A nested block would not match.
            val json = Regex("""\{[^{}]*"input_i"[^{}]*\}""")
                .findAll(output)
                .lastOrNull()
                ?.value
                ?: return null
            val report = JSONObject(json)
            val inputLoudness = report.optString("input_i").toFloatOrNull() ?: return null
            val inputPeak = report.optString("input_tp").toFloatOrNull() ?: return null
            if (!inputLoudness.isFinite() || !inputPeak.isFinite()) return null

            // For example, input_i -20 and input_tp -3 give min(6, min(2, 14)) = 2 dB. The peak
            // limit wins, the result never exceeds 14, and it is floored at -60.
            min(-14f - inputLoudness, min(-1f - inputPeak, 14f)).coerceAtLeast(-60f)
        } catch (_: Exception) {
            // Any parse failure yields null instead of an exception.
            null
        }
    }

    /**
     * Decodes only the first audio stream, drops video, subtitle and data streams, and sends
     * output to the null muxer.
     */
    fun arguments(input: String) = arrayOf(
        "-hide_banner",
        "-nostdin",
        "-nostats",
        "-i", input,
        "-map", "0:a:0",
        "-vn", "-sn", "-dn",
        "-af", FILTER,
        "-f", "null",
        "-",
    )
}
