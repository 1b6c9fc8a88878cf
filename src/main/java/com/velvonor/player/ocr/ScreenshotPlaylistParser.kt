/*
 * Turns OCR lines from playlist screenshots into named playlists of song requests. On each page it
 * drops low-confidence text and app labels, and mergeRows joins fragments that sit on one visual
 * row. Rows below the play-all bar are then paired as a title row over an artist row. The playlist
 * name comes from the instruction if it names one, otherwise from the tallest heading above the
 * list, and it carries over to later pages that have no heading. Songs are grouped under that name
 * in page order, then deduplicated.
 */
package com.velvonor.player.ocr

import com.velvonor.player.model.SongRequest
import kotlin.math.abs

object ScreenshotPlaylistParser {
    const val VERSION = "ppocr-v5-layout-1"
    // App chrome labels that never belong to a song row
    private val chrome = setOf("返回","搜索","歌曲","歌单","专辑","歌手","全部","收藏","下载","评论","分享","编辑","管理","排序","多选","播放","播放全部","随机播放","首页","发现","我的","音乐","关注","推荐","歌词","更多","添加歌曲","最近播放","收藏全部")
    private val badge = Regex("(?i)^(VIP|SVIP|SQ|HQ|MV|Hi-Res|FLAC|臻品|无损|试听|独家|付费|免费|标准|高品质|超清母带)$")
    // Durations, percentages, play counts and "N songs" style counters
    private val counter = Regex("^\\d{1,2}[:：]\\d{2}$|^[\\d\\s.]+[%万亿]$|^(?:播放全部|随机播放|歌曲|共|全部|收藏|评论|下载)[（(]?\\s*\\d+.*|^\\d+\\s*首.*")
    private fun usable(text: String) = text.isNotBlank() && text !in chrome && !badge.matches(text) && !counter.matches(text) &&
        !text.startsWith("创建者") && !text.startsWith("创建时间") && !text.startsWith("更新于") && !text.startsWith("简介：")

    fun parse(pages: List<OcrPage>, instruction: String = ""):List<RecognizedPlaylist> {
        val grouped = linkedMapOf<String, MutableList<SongRequest>>()
        // Captures up to 60 characters after a naming phrase, stopping at a closing quote,
        // newline, comma or full stop.
        val explicit = Regex("(?:歌单命名为|歌单名称|歌单名为|歌单叫|歌单名)[：:\\s]*[“\"]?([^”\"\\n，。]{1,60})").find(instruction)?.groupValues?.get(1)?.trim()
        var title = explicit ?: "截图歌单"
        pages.forEach { page ->
            val playAll = page.lines.filter { it.text.contains("播放全部") || it.text.contains("随机播放") }.minOfOrNull { it.bottom }
            val lines = page.lines.filter{ it.confidence>=.5f && usable(it.text.trim()) }
            // Median left edge of text lines, used to drop pure-number columns such as track indices
            val left = lines.filter{ it.text.any{ c -> !c.isDigit() && !c.isWhitespace() } && it.left<page.width*.8 }.map{it.left}.sorted().let{it.getOrNull(it.size/2)?:0}
            // A digit-only line is kept only if its right edge reaches within a third of its
            // height of that median column, which drops index numbers to its left.
            val merged = mergeRows(lines.filter{ it.text.any{ c -> !c.isDigit() && !c.isWhitespace() } || it.right>=left-it.height/3 })
            val rows = merged.filter{playAll==null || it.top >= playAll}
            // Pair each title row with the artist row directly beneath it
            val songs = buildList<Pair<OcrLine,OcrLine>> {
                var i=0
                while(i+1<rows.size){val a=rows[i];val b=rows[i+1];val gap=b.top-a.bottom
                    // On a 1080-wide page, the two rows' left edges may differ by up to 90.
                    val sameColumn=abs(a.left-b.left)<=maxOf(20,page.width/12)
                    // For a title row 40 high, the next row may overlap it by 10 or start up to 80
                    // below it.
                    val adjacentLines=gap in -a.height/4..maxOf(12,a.height*2)
                    val songRow=b.height<=a.height*1.35 && a.left<page.width*.8 && !a.text.contains("首歌曲") && !a.text.contains("首音乐")
                    if(sameColumn && adjacentLines && songRow){add(a to b);i+=2}else i++}}
            if(songs.isEmpty()) return@forEach
            // A heading must be at least 1.15 times the first song title's height and lie above
            // the bar or the first song.
            if(explicit==null) title=(merged.filter{it.bottom<(playAll?:songs.first().first.top)&&it.height>=songs.first().first.height*1.15&&usable(it.text)}.maxByOrNull{it.height}?.text?.take(80)?:title)
            val output=grouped.getOrPut(title){mutableListOf()}
            songs.forEach{(primary,secondary)->
                val n=secondary.text.replace(Regex("^歌手[：:]\\s*"),"").split(Regex("\\s+[-–—·|｜]\\s+|\\s*[–—·|｜]\\s*|(?<=[\\u3400-\\u9fff])\\s*-\\s*|\\s*-\\s*(?=[\\u3400-\\u9fff])"),2); val name=n.first().trim().take(180)
                if(usable(name) && primary.text.length<=180) output += SongRequest(primary.text.trim(), name, n.getOrNull(1)?.trim().orEmpty().take(180))
            }
        }
        // Titles and artists are compared lowercased with only letters and digits kept, so
        // "Hello!" and "hello" count as the same song.
        return grouped.map{(name,songs)->RecognizedPlaylist(name, songs.distinctBy{"${it.title.lowercase().filter(Char::isLetterOrDigit)}|${it.artist.lowercase().filter(Char::isLetterOrDigit)}"})}.filter{it.songs.isNotEmpty()}
    }
    // Joins OCR fragments whose vertical centres lie on the same visual row
    private fun mergeRows(lines:List<OcrLine>):List<OcrLine> {
        val rows = mutableListOf<MutableList<OcrLine>>()
        // Compares doubled centres, so a line joins the row when centres differ by at most half
        // the smaller height; tops and bottoms 100–140 and 110–150 give 240 against 260, a
        // difference of 20 within 40, so they join.
        lines.sortedBy{it.top}.forEach{ r-> val last=rows.lastOrNull(); if(last==null || abs(last.first().top+last.first().bottom-(r.top+r.bottom))>minOf(last.first().height,r.height)) rows += mutableListOf(r) else last+=r }
        // The merged line keeps the lowest confidence among its fragments.
        return rows.map{row->OcrLine(row.sortedBy{it.left}.joinToString(" "){it.text.trim()},row.minOf{it.left},row.minOf{it.top},row.maxOf{it.right},row.maxOf{it.bottom},row.minOf{it.confidence})}
    }
}
