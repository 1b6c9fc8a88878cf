/*
 * Names three lyric display modes: Original, Translation and Bilingual.
 */
package com.velvonor.player.model

enum class LyricDisplay { Original, Translation, Bilingual }
