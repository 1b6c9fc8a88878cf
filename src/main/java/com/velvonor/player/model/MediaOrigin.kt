/*
 * Immutable record of a media item's source, album, version evidence, cover matching and audio
 * properties, with every field defaulted so it can be built from partial data.
 */
package com.velvonor.player.model

/**
 * Being a data class, equals, hashCode and copy use all fifteen constructor fields.
 */
data class MediaOrigin(
    val source: String = "",
    val sourceId: String = "",
    val itemId: String = "",
    val album: String = "",
    val albumId: String = "",
    val version: String = "版本未确认",
    val evidence: String = "",
    val coverKind: String = "待匹配",
    val coverSource: String = "",
    val format: String = "",
    val preserved: Boolean = false,
    val importedAt: Long = 0,
    val bitrate: Long = 0,
    val sampleRate: Int = 0,
    val channels: Int = 0
)
