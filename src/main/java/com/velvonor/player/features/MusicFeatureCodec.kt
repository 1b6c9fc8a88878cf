/*
 * Converts feature settings and tracks between model objects and JSON. settings fills missing
 * values with defaults, falls back for unknown enum names, and clamps numbers into fixed ranges.
 * encode writes the same keys and clamps most of the same numbers again. Connection keys, the
 * cookie and the speech key pass through caller-supplied decrypt and encrypt functions, which
 * default to identity, so stored values can only be read with the matching function. The track
 * readers accept missing optional fields, and tracks drops any element that fails to parse.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.model.ScreenshotRecognition
import com.velvonor.player.model.Track
import org.json.JSONArray
import org.json.JSONObject

object MusicFeatureCodec {
    /**
     * A null object returns all defaults, while an empty object still goes field by field. Numeric
     * values outside their range are clamped, so intervalHours 0 becomes 1 and 500 becomes 168. If
     * no connection survives parsing, the default connection list is used instead of an empty one.
     */
    fun settings(json: JSONObject?, decrypt: (String) -> String = { it }) = if (json == null) MusicFeatureSettings() else MusicFeatureSettings(
        connections = json.optJSONArray("connections")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Entries that are not objects, or whose provider text does not exactly equal an
                // AiProvider entry name, are dropped.
                val provider = AiProvider.entries.firstOrNull { it.name == item.optString("provider") }
                    ?: return@mapNotNull null
                // When baseUrl or model is absent, the provider's own URL or default model is
                // used. vision defaults to true for every provider except DeepSeek.
                AiConnection(
                    provider = provider,
                    baseUrl = item.optString("baseUrl", provider.url),
                    model = item.optString("model", provider.defaultModel),
                    apiKey = decrypt(item.optString("key")),
                    vision = item.optBoolean("vision", provider != AiProvider.DeepSeek)
                )
            }
        }?.takeIf { it.isNotEmpty() } ?: MusicFeatureSettings().connections,
        assistantProvider = AiProvider.entries.firstOrNull { it.name == json.optString("assistant") } ?: AiProvider.Qwen,
        visionProvider = AiProvider.entries.firstOrNull { it.name == json.optString("vision") } ?: AiProvider.Qwen,
        recommendationsEnabled = json.optBoolean("recommendationsEnabled"),
        backgroundRecommendations = json.optBoolean("backgroundRecommendations"),
        intervalHours = json.optInt("intervalHours", 24).coerceIn(1, 168),
        recommendationCount = json.optInt("recommendationCount", 5).coerceIn(1, 30),
        monthlyTokenLimit = json.optLong("monthlyTokenLimit", 1_000_000).coerceIn(10_000, 100_000_000),
        floatingLyrics = json.optBoolean("floatingLyrics"),
        floatingLyricsLocked = json.optBoolean("floatingLyricsLocked"),
        floatingLyricsSize = json.optInt("floatingLyricsSize", 24).coerceIn(14, 56),
        translationLanguage = json.optString("translationLanguage", "中文").take(40),
        lyricDisplay = LyricDisplay.entries.firstOrNull { it.name == json.optString("lyricDisplay") }
            ?: LyricDisplay.Bilingual,
        bilibiliCookie = decrypt(json.optString("bilibiliCookie")),
        speechApiKey = decrypt(json.optString("speechApiKey")),
        speechUrl = json.optString("speechUrl", "wss://dashscope.aliyuncs.com/api-ws/v1/inference"),
        monthlySpeechSeconds = json.optInt("monthlySpeechSeconds", 3_600).coerceIn(60, 360_000),
        screenshotRecognition = ScreenshotRecognition.entries.firstOrNull {
            // A missing or unrecognised name falls back to LocalOcr, because optString returns an
            // empty string that matches no entry.
            it.name == json.optString("screenshotRecognition")
        } ?: ScreenshotRecognition.LocalOcr,
        recommendationMode = RecommendationMode.entries.firstOrNull {
            // An unknown mode falls back to Source in the same way.
            it.name == json.optString("recommendationMode")
        } ?: RecommendationMode.Source,
        recommendationCooldownDays = json.optInt("recommendationCooldownDays", 7).coerceIn(1, 365),
        temporaryStorageMb = json.optInt("temporaryStorageMb", 512).coerceIn(64, 8_192),
        preserveOriginalAudio = json.optBoolean("preserveOriginalAudio", true),
        bilibiliFallback = json.optBoolean("bilibiliFallback", true),
        preferredBilibiliUids = json.optString("preferredBilibiliUids").take(500),
        recommendationsUnmeteredOnly = json.optBoolean("recommendationsUnmeteredOnly"),
        assistantWebSearchEnabled = json.optBoolean("assistantWebSearchEnabled", true)
    )

    /**
     * Connection URL, model and key are trimmed before writing, and the key is trimmed before it
     * is encrypted. monthlyTokenLimit and monthlySpeechSeconds are written as they are, and
     * settings clamps them again on read.
     */
    fun encode(s: MusicFeatureSettings, encrypt: (String) -> String = { it }) = JSONObject()
        .put("connections", JSONArray(s.connections.map { JSONObject()
            .put("provider", it.provider.name)
            .put("baseUrl", it.baseUrl.trim())
            .put("model", it.model.trim())
            .put("key", encrypt(it.apiKey.trim()))
            .put("vision", it.vision) }))
        .put("assistant", s.assistantProvider.name).put("vision", s.visionProvider.name)
        .put("recommendationsEnabled", s.recommendationsEnabled)
        .put("backgroundRecommendations", s.backgroundRecommendations)
        .put("intervalHours", s.intervalHours.coerceIn(1, 168))
        .put("recommendationCount", s.recommendationCount.coerceIn(1, 30))
        .put("monthlyTokenLimit", s.monthlyTokenLimit).put("floatingLyrics", s.floatingLyrics)
        .put("floatingLyricsLocked", s.floatingLyricsLocked)
        .put("floatingLyricsSize", s.floatingLyricsSize.coerceIn(14, 56))
        .put("translationLanguage", s.translationLanguage.take(40))
        .put("lyricDisplay", s.lyricDisplay.name)
        .put("bilibiliCookie", encrypt(s.bilibiliCookie))
        .put("speechApiKey", encrypt(s.speechApiKey))
        .put("speechUrl", s.speechUrl)
        .put("monthlySpeechSeconds", s.monthlySpeechSeconds)
        .put("screenshotRecognition", s.screenshotRecognition.name)
        .put("recommendationMode", s.recommendationMode.name)
        .put("recommendationCooldownDays", s.recommendationCooldownDays.coerceIn(1, 365))
        .put("temporaryStorageMb", s.temporaryStorageMb.coerceIn(64, 8_192))
        .put("preserveOriginalAudio", s.preserveOriginalAudio)
        .put("bilibiliFallback", s.bilibiliFallback)
        .put("preferredBilibiliUids", s.preferredBilibiliUids.take(500))
        .put("recommendationsUnmeteredOnly", s.recommendationsUnmeteredOnly)
        .put("assistantWebSearchEnabled", s.assistantWebSearchEnabled)

    /**
     * durationText is stored under "duration" and artworkSeed under "seed", and the reader expects
     * these keys. With org.json, putting a null sourceUri or artworkPath removes that key.
     */
    fun track(t: Track) = JSONObject().put("id", t.id).put("title", t.title).put("artist", t.artist)
        .put("album", t.album).put("duration", t.durationText).put("seed", t.artworkSeed)
        .put("favorite", t.isFavorite).put("source", t.sourceUri).put("artwork", t.artworkPath)
        .put("mime", t.mimeType)

    /**
     * getString throws when id or title is missing, which rejects the whole track. The other
     * fields fall back to defaults. Source and artwork treat blank text and the literal text
     * "null" as absent, so an explicit JSON null also reads back as null.
     */
    fun track(j: JSONObject) = Track(
        id = j.getString("id"), title = j.getString("title"),
        artist = j.optString("artist", "未知歌手"), album = j.optString("album", "本地音乐"),
        durationText = j.optString("duration", "0:00"), artworkSeed = j.optInt("seed"),
        isFavorite = j.optBoolean("favorite"),
        sourceUri = j.optString("source").takeIf { it.isNotBlank() && it != "null" },
        artworkPath = j.optString("artwork").takeIf { it.isNotBlank() && it != "null" },
        mimeType = j.optString("mime", "audio/mpeg")
    )

    /**
     * Each element is parsed inside runCatching. A non-object entry, or one missing id or title,
     * is skipped instead of failing the list. A null array gives an empty list.
     */
    fun tracks(a: JSONArray?) = a?.let { (0 until it.length()).mapNotNull { index ->
        runCatching { track(it.getJSONObject(index)) }.getOrNull()
    } }.orEmpty()
}
