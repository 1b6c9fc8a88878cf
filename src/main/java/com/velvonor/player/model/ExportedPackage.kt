/*
 * Describes where a package was written; the label and URI default to null.
 */
package com.velvonor.player.model

data class ExportedPackage(
    val fileName: String,
    val directory: String,
    val openLocationLabel: String? = null,
    val locationUri: String? = null
)
