/*
 * Keeps per-track audio features both in a JSON file and in a concurrent in-memory map. The
 * constructor loads every stored entry once, and lookups after that read only the map. put writes
 * the file through MusicJsonStore.update first and changes the map only after that call returns.
 */
package com.velvonor.player.audio

import com.velvonor.player.features.MusicJsonStore
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AudioFeatureStore(storageDir: Path) {
    private val store = MusicJsonStore(storageDir, "audio-features.json")
    private val memory = ConcurrentHashMap<String, AudioFeatures>()

    init {
        val json = store.read()
        val keys = json.keys()
        while (keys.hasNext()) {
            val trackId = keys.next()
            // Entries that are not JSON objects are skipped.
            val item = json.optJSONObject(trackId) ?: continue
            val bpm = item.optInt("bpm", 0)
            // A missing bpm reads as 0 and is kept. Values such as -1 or 241 drop the whole entry.
            if (bpm < 0 || bpm > 240) continue
            memory[trackId] = AudioFeatures(
                trackId = trackId,
                bpm = bpm,
                energy = item.optInt("energy", 0),
                calculatedAt = item.optLong("calculatedAt", 0L),
                revision = item.optString("revision"),
            )
        }
    }

    operator fun get(trackId: String): AudioFeatures? = memory[trackId]
    /**
     * Returns a copy, so later puts do not show up in a map a caller already holds.
     */
    fun getAll(): Map<String, AudioFeatures> = memory.toMap()

    fun put(features: AudioFeatures) {
        store.update { json ->
            json.put(
                features.trackId,
                JSONObject()
                    .put("bpm", features.bpm)
                    .put("energy", features.energy)
                    .put("calculatedAt", features.calculatedAt)
                    .put("revision", features.revision),
            )
        }
        memory[features.trackId] = features
    }
}
