/*
 * Builds a listener's TastePersona from a track list by matching keyword sets against each track's
 * title, artist and album. It also counts liked tracks and how often each artist appears. The
 * counts become six clamped scores in TasteDimensions, and the first threshold rule that matches
 * picks the labels and comment. The object keeps no state between calls, so each call depends only
 * on its arguments.
 */
package com.velvonor.player.model

object TasteAnalyticsEngine {

    fun analyze(
        tracks: List<Track>,
        feedbackLikes: Set<String> = emptySet(),
        feedbackDislikes: Set<String> = emptySet()
    ): TastePersona {
        // Returning early here leaves totalSongs at least 1 for every division below.
        if (tracks.isEmpty()) {
            return TastePersona(
                mainTaste = "初遇拾音人",
                subTaste = "音乐宇宙尚待探索",
                comment = "曲库还处于纯净状态，导入本地歌曲或搜索心仪旋律后，专属的品味雷达将随旋律绽放。",
                dimensions = TasteDimensions.balanced,
                topArtists = emptyList(),
                personaTag = "静谧",
                totalTracks = 0
            )
        }

        val totalSongs = tracks.size
        val uniqueArtists = mutableMapOf<String, Int>()
        var retroCount = 0
        var popCount = 0
        var indieCount = 0
        var emotionalCount = 0
        var likedCount = 0

        val retroKeywords = setOf("经典", "老歌", "80s", "90s", "重金属", "原声", "live", "现场", "交响", "协奏", "古典", "民谣")
        val popKeywords = setOf("remix", "feat", "pop", "流行", "舞曲", "edm", "trap", "hiphop", "说唱", "电音")
        val indieKeywords = setOf("独立", "纯音乐", "instrumental", "ost", "ambient", "氛围", "后摇", "acg", "同人", "东方")
        val emotionalKeywords = setOf("伤感", "温柔", "治愈", "吉他", "钢琴", "安静", "孤独", "晚安", "失眠", "想念", "蓝调")

        tracks.forEach { track ->
            val artistName = track.artist.trim()
            // Artists are tallied by trimmed name, and blank names and tracks flagged
            // isMissingArtist are skipped.
            if (artistName.isNotBlank() && !track.isMissingArtist) {
                uniqueArtists[artistName] = (uniqueArtists[artistName] ?: 0) + 1
            }

            // A track counts once even when it is both a favorite and in feedbackLikes.
            if (track.isFavorite || feedbackLikes.contains(track.id)) {
                likedCount++
            }

            val title = track.title.lowercase()
            val artist = track.artist.lowercase()
            val album = track.album.lowercase()
            // Keywords match as substrings of the lowercased combined text. Each set adds at most
            // one per track, but one track can raise several counters.
            val fullText = "$title $artist $album"

            if (retroKeywords.any { fullText.contains(it) }) retroCount++
            if (popKeywords.any { fullText.contains(it) }) popCount++
            if (indieKeywords.any { fullText.contains(it) }) indieCount++
            if (emotionalKeywords.any { fullText.contains(it) }) emotionalCount++
        }

        // Takes up to five artists by play count. Because the sort is stable over the map's
        // insertion order, ties keep first-seen order.
        val topArtists = uniqueArtists.entries.sortedByDescending { it.value }.take(5).map { it.key }

        // 1. 流行活力 (Pop Vibrancy)
        val popRatio = popCount.toFloat() / totalSongs
        // Example: with 10 tracks, 3 pop matches and 5 top artists, the raw score is 40 + 45 + 15
        // = 100, which is clamped to 95.
        val popVibrancy = (40 + popRatio * 150 + (topArtists.size * 3)).toInt().coerceIn(30, 95)

        // 2. 怀旧溯源 (Retro Nostalgia)
        val retroRatio = retroCount.toFloat() / totalSongs
        val retroNostalgia = (35 + retroRatio * 160).toInt().coerceIn(25, 95)

        // 3. 小众探路 (Indie Exploration)
        val indieRatio = indieCount.toFloat() / totalSongs
        // This is the share of distinct credited artists per track, capped at 1.
        val artistDiversity = if (totalSongs > 0) (uniqueArtists.size.toFloat() / totalSongs).coerceIn(0f, 1f) else 0.5f
        val indieExploration = (indieRatio * 160 + artistDiversity * 40 + 25).toInt().coerceIn(30, 96)

        // 4. 情感深度 (Emotional Resonance)
        val emotionalRatio = emotionalCount.toFloat() / totalSongs
        // Liked share and emotional-keyword share both push the score up from a base of 45.
        val emotionalResonance = ((likedCount.toFloat() / totalSongs) * 60 + emotionalRatio * 120 + 45).toInt().coerceIn(35, 98)

        // 5. 节奏律动 (Rhythmic Energy)
        val energyScore = (popCount * 1.2f + 0.4f * totalSongs) / totalSongs
        // Example: 3 pop matches in 10 tracks gives (3.6 + 4) / 10 = 0.76, and 30 + 53.2 truncates
        // to 83.
        val rhythmicEnergy = (30 + energyScore * 70).toInt().coerceIn(30, 95)

        // 6. 风格多样 (Genre Diversity)
        val genreDiversity = (artistDiversity * 70 + (topArtists.size * 5f) + 15).toInt().coerceIn(35, 98)

        val dimensions = TasteDimensions(
            popVibrancy = popVibrancy,
            retroNostalgia = retroNostalgia,
            indieExploration = indieExploration,
            emotionalResonance = emotionalResonance,
            rhythmicEnergy = rhythmicEnergy,
            genreDiversity = genreDiversity
        )

        // 决策主副标签逻辑
        val (mainTaste, subTaste, comment, personaTag) = when {
            // Rules are checked top to bottom and the first match wins. So high emotion together
            // with high retro is caught here before the plain emotion rule.
            emotionalResonance >= 78 && retroNostalgia >= 65 -> {
                Quad(
                    "光影留声机",
                    "在岁月的和弦里寻找心跳共振",
                    "你的曲库充满了温热的情感底色与时光故事。比起快餐旋律，你更容易被有年代感与叙事厚度的编曲击中，每一段旋律都是私藏的情绪胶片。",
                    "怀旧深情"
                )
            }
            rhythmicEnergy >= 75 && popVibrancy >= 70 -> {
                Quad(
                    "都市律动先锋",
                    "节拍是你的多巴胺加速器",
                    "你热爱充满张力与动态的律动，电子、现代流行与澎湃鼓点是你的能量源泉。只要音乐响起，日常的每个步伐都自带节拍器与电影感。",
                    "活力澎湃"
                )
            }
            indieExploration >= 75 && genreDiversity >= 70 -> {
                Quad(
                    "隐世声音猎手",
                    "在小众与纯粹中捕获独家共鸣",
                    "你拥有极其敏锐的听觉雷达与不受潮流束缚的独立品味。小众厂牌、纯乐氛围或冷门原声在你的曲库中闪闪发光，拒绝千篇一律的同质化流行。",
                    "灵动纯粹"
                )
            }
            emotionalResonance >= 75 -> {
                Quad(
                    "深夜白日梦想家",
                    "借音乐构筑属于自己的静谧避难所",
                    "你的音乐品味如同一杯温热的咖啡，偏爱能够慰藉心弦的抒情篇章与细腻旋律。在喧嚣的世界中，耳机内流淌的声线是你与内心对话的最佳桥梁。",
                    "温柔治愈"
                )
            }
            else -> {
                Quad(
                    "全域沉浸听觉家",
                    "兼容并蓄的音乐全能杂食家",
                    "你的音乐宇宙广阔而自由，流行、古典、独立、律动皆能在你的播放队列中和谐共鸣。不拘泥于特定标签，只要打动双耳便是好歌。",
                    "丰富多元"
                )
            }
        }

        return TastePersona(
            mainTaste = mainTaste,
            subTaste = subTaste,
            comment = comment,
            dimensions = dimensions,
            topArtists = topArtists,
            personaTag = personaTag,
            totalTracks = totalSongs
        )
    }

    /**
     * Its four fields destructure positionally into mainTaste, subTaste, comment and personaTag.
     */
    private data class Quad(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String
    )
}
