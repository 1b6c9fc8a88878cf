/*
 * Checks the library analyses on plain Track values: the audit's tag drafts and duplicate groups,
 * the semantic-search parser and local BPM matcher, the taste persona, and filtering and sorting.
 * No Android or I/O is involved. Each test builds its tracks with one helper, calls an engine or
 * top-level function, and asserts on the value it returns.
 */
package com.velvonor.player.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryAnalysisTest {
    /**
     * Derives the source URI from the id and defaults the artist and album to the placeholder
     * strings, so a test names only the fields it varies. Every track gets the duration text 3:20
     * unless a test copies it with another.
     */
    private fun track(id: String, title: String, artist: String = "未知歌手", album: String = "未知专辑", mime: String = "audio/mpeg", art: String? = null) =
        Track(id, title, artist, album, "3:20", sourceUri = "file:///music/$id.mp3", artworkPath = art, mimeType = mime)

    @Test
    fun smartAuditCleansTagsAndPicksTheBestDuplicate() {
        // The title carries a bitrate bracket, an artist prefix and a file extension, while artist
        // and album keep the placeholders. The audit is expected to split it into title 晴天 and
        // artist 周杰伦 and to propose the album 单曲 - 晴天.
        val messy = track("a", "[320k] 周杰伦 - 晴天.mp3")
        val mp3 = track("b", "稻香", "周杰伦", "魔杰座")
        val flac = track("c", "稻香", "周杰伦", "魔杰座", mime = "audio/flac")
        val report = SmartLibraryAuditEngine.audit(listOf(messy, mp3, flac))

        val draft = report.tagDrafts.single()
        assertEquals("a", draft.trackId)
        assertEquals("晴天", draft.suggestedTitle)
        assertEquals("周杰伦", draft.suggestedArtist)
        assertEquals("单曲 - 晴天", draft.suggestedAlbum)
        // b and c share title, artist and album and differ only in mime type. The single group
        // keeps input order and recommends the FLAC copy c. The messy track a is in no group.
        val group = report.duplicateGroups.single()
        assertEquals(listOf("b", "c"), group.tracks.map { it.id })
        assertEquals("c", group.recommendedToKeepId)
    }

    @Test
    fun semanticSearchParsesTheQueryAndMatchesByBpm() {
        val intent = SemanticSearchIntentParser.parse("跑步听的流行 120-140bpm")
        assertEquals(120..140, intent.bpmRange)
        assertEquals(listOf("流行"), intent.genres)
        assertEquals(listOf("跑步"), intent.scenes)

        val pop = track("p", "流行快歌", "歌手甲", "专辑")
        val slow = track("s", "流行慢歌", "歌手乙", "专辑")
        // Only p has a BPM inside 120..140 (128). s at 80 falls outside, and x has no entry in the
        // BPM map, so both are dropped.
        val matches = matchLocalSemanticTracks(intent, listOf(pop, slow, track("x", "无 BPM 的流行")), mapOf("p" to 128, "s" to 80))
        assertEquals(listOf("p"), matches.map { it.track?.id })
        assertTrue(matches.single().isLocal)
        // A single bpm written against the words is no keyword of its own.
        assertEquals(listOf("周杰伦"), SemanticSearchIntentParser.parse("周杰伦128bpm").keywords)
    }

    @Test
    fun tasteRadarReadsTheLibraryAndHandlesAnEmptyOne() {
        assertEquals(0, TasteAnalyticsEngine.analyze(emptyList()).totalTracks)
        // Indices 0 to 3 go to 歌手甲 and 4 to 5 to 歌手乙, so the artist with four tracks is listed
        // before the one with two.
        val tracks = List(6) { track("t$it", "歌$it", if (it < 4) "歌手甲" else "歌手乙", "专辑$it") }
        val persona = TasteAnalyticsEngine.analyze(tracks)
        assertEquals(6, persona.totalTracks)
        assertEquals(listOf("歌手甲", "歌手乙"), persona.topArtists)
    }

    @Test
    fun libraryFilterAndSortFollowTheChosenOptions() {
        val tracks = listOf(
            track("1", "B 歌", "乙", "专辑", art = "cover.jpg").copy(durationText = "4:00"),
            track("2", "a 歌", "甲", "专辑", mime = "audio/flac").copy(durationText = "2:00"),
        )
        // Title sort puts "a 歌" before "B 歌", so case does not decide the order. Lossless keeps
        // only the FLAC track, and MissingCover keeps only the track without artworkPath.
        assertEquals(listOf("2", "1"), filterAndSortTracks(tracks, TrackSortOption.Title).map { it.id })
        assertEquals(listOf("2"), filterAndSortTracks(tracks, filterOption = TrackFilterOption.Lossless).map { it.id })
        assertEquals(listOf("2"), filterAndSortTracks(tracks, filterOption = TrackFilterOption.MissingCover).map { it.id })
        // The padded lowercase query " b " still matches "B 歌", so the query is trimmed and
        // matched without regard to case.
        assertEquals(listOf("1"), filterAndSortTracks(tracks, TrackSortOption.DurationDesc, filterQuery = " b ").map { it.id })
    }
}
