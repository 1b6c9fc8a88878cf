/*
 * Orders artist-count entries by count, highest first, by comparing the values in swapped order.
 */
package com.velvonor.player.features

import kotlin.comparisons.compareValues

class ArtistCountDescending : Comparator<Map.Entry<String?, Int>> {
    override fun compare(a: Map.Entry<String?, Int>, b: Map.Entry<String?, Int>): Int = compareValues(b.value, a.value)
}
