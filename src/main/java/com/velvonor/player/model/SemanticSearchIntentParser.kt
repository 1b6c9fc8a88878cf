/*
 * Turns a free-text music search into a SemanticSearchQueryIntent using fixed keyword lists and
 * regexes. parse trims and lowercases the query to detect genre, mood and scene terms and a BPM
 * range. It then strips those pieces from the raw text, so the remaining words become free
 * keywords.
 */
package com.velvonor.player.model

object SemanticSearchIntentParser {

    private val genreKeywords = listOf(
        "流行", "摇滚", "民谣", "纯音乐", "古典", "说唱", "电音", "爵士", "古风", "国风",
        "蓝调", "金属", "后摇", "轻音乐", "acg", "动漫", "原声", "ost", "电子", "朋克",
        "乡村", "交响"
    )

    private val moodKeywords = listOf(
        "伤感", "难过", "治愈", "欢快", "快乐", "激动", "放松", "宁静", "安静", "深情",
        "忧郁", "燃", "热血", "浪漫", "温柔", "空灵", "慵懒", "怀旧", "复古", "想念", "思念"
    )

    private val sceneKeywords = listOf(
        "雨天", "下雨", "跑步", "运动", "健身", "写代码", "编程", "工作", "睡眠", "助眠",
        "失眠", "开车", "自驾", "旅行", "散步", "学习", "咖啡", "清晨", "深夜", "黄昏"
    )

    /**
     * Terms are found by plain substring containment, so a listed word inside a longer phrase
     * still counts.
     */
    fun parse(rawQuery: String): SemanticSearchQueryIntent {
        val normalized = rawQuery.trim().lowercase()
        val genres = genreKeywords.filter { normalized.contains(it) }
        val moods = moodKeywords.filter { normalized.contains(it) }
        val scenes = sceneKeywords.filter { normalized.contains(it) }

        val rangeRegex = Regex("""(\d{2,3})\s*[-–—~～至到]\s*(\d{2,3})\s*bpm""", RegexOption.IGNORE_CASE)
        val singleBpmRegex = Regex("""(\d{2,3})\s*bpm""", RegexOption.IGNORE_CASE)

        // Explicit numbers win over word cues. A range such as 90-120bpm gives 90..120 with both
        // ends clamped to 30..240, and a lone 100bpm gives 85..115. Only when neither pattern
        // appears do the fixed phrases pick a preset range, checked in the order written.
        val bpmRange = when {
            rangeRegex.find(normalized) != null -> {
                val m = rangeRegex.find(normalized)!!
                IntRange(
                    m.groupValues[1].toInt().coerceIn(30, 240),
                    m.groupValues[2].toInt().coerceIn(30, 240)
                )
            }
            singleBpmRegex.find(normalized) != null -> {
                val m = singleBpmRegex.find(normalized)!!
                val center = m.groupValues[1].toIntOrNull() ?: 120
                IntRange(center - 15, center + 15)
            }
            normalized.contains("快歌") || normalized.contains("超燃") || normalized.contains("节奏感") ||
                normalized.contains("跑步") || normalized.contains("健身") -> IntRange(120, 190)
            normalized.contains("慢歌") || normalized.contains("催眠") || normalized.contains("助眠") ||
                normalized.contains("安静") || normalized.contains("轻柔") -> IntRange(50, 88)
            normalized.contains("轻快") || normalized.contains("散步") || normalized.contains("放松") -> IntRange(95, 128)
            else -> null
        }

        // The range text is removed first because the later single-BPM pattern would otherwise
        // strip only the trailing 120bpm, leaving a fragment such as 90- to survive as a keyword.
        var stripped = if (rangeRegex.find(normalized) != null) {
            // 先剥离 BPM 区间片段
            var query = rawQuery
            rangeRegex.find(normalized)?.let { query = query.replace(it.value, " ", ignoreCase = true) }
            query
        } else {
            rawQuery
        }

        (genres + moods + scenes).forEach { term ->
            stripped = stripped.replace(term, " ", ignoreCase = true)
        }
        stripped = stripped.replace(Regex("""(?<![0-9a-z])\d{2,3}\s*bpm(?![0-9a-z])""", RegexOption.IGNORE_CASE), " ")
        // Each listed filler character is removed on its own, not as a whole word.
        stripped = stripped.replace(Regex("[适合的找听些歌一首首曲子音乐想]"), " ")

        // Splitting on whitespace and dropping pieces shorter than two characters discards the
        // gaps and stray single characters left by the replacements.
        val keywords = stripped.split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.length >= 2 }

        return SemanticSearchQueryIntent(
            rawQuery = rawQuery,
            genres = genres,
            moods = moods,
            scenes = scenes,
            bpmRange = bpmRange,
            keywords = keywords
        )
    }
}
