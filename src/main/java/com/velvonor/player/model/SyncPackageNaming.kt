/*
 * Turns a playlist name into a .resonance file name by blanking forbidden and control characters,
 * capping length and prefixing reserved device names; uniqueSyncPackageFileName then appends (2),
 * (3)… until exists returns false.
 */
package com.velvonor.player.model

fun syncPackageFileName(playlistName: String?): String {
    val compact = playlistName
        .orEmpty()
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    // dropLast(10) removes exactly ".resonance", so "Mix.resonance" becomes "Mix".
    val withoutExtension = if (compact.endsWith(".resonance", ignoreCase = true)) compact.dropLast(10).trim() else compact
    val boundedBaseName = withoutExtension
        .take(72)
        // Do not leave half of a surrogate pair at the cut
        .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
        .trimEnd()
    val baseName = boundedBaseName.ifBlank { "歌单" }
    // Only the text before the first dot is tested, so "con.txt" yields stem CON and becomes
    // "_con.txt.resonance".
    val stem = baseName.substringBefore('.').uppercase()
    return (if (Regex("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]").matches(stem)) "_" + baseName else baseName) + ".resonance"
}

fun uniqueSyncPackageFileName(preferred: String, exists: (String) -> Boolean): String {
    val baseName = if (preferred.endsWith(".resonance", ignoreCase = true)) preferred.dropLast(10) else preferred
    var candidate = "$baseName.resonance"
    var index = 2
    while (exists(candidate)) {
        candidate = "$baseName ($index).resonance"
        index += 1
    }
    return candidate
}
