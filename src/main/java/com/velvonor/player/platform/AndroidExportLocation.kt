/*
 * Builds the document URI of a Resonance folder under Downloads on primary external storage and
 * tries to show that folder in a system documents app. The open function acts only when the given
 * location string equals that URI. It then asks the package manager for activities that view the
 * directory MIME type and keeps system apps that are either known DocumentsUI packages or whose
 * matched filter declares the directory type. It puts the known packages first and starts
 * candidates in turn until one launches without throwing.
 */
package com.velvonor.player.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

// —— Directory handoff —————————————————————————————————————————————————

/** Document URI of the export folder (Downloads/Resonance) on primary external storage. */
fun exportDirectoryUri(): Uri =
    DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents",
        "primary:${Environment.DIRECTORY_DOWNLOADS}/Resonance",
    )

/**
 * Opens the export folder in a system documents app, preferring the known DocumentsUI packages.
 * Returns false when [location] is not the export folder or no candidate activity could be started.
 */
fun openAndroidExportDirectory(context: Context, location: String): Boolean {
    val directory = exportDirectoryUri()
    // This is a plain string comparison, so a differently spelled URI for the same folder returns
    // false without launching anything.
    if (location != directory.toString()) return false
    val base =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(directory, DocumentsContract.Document.MIME_TYPE_DIR)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT,
            )
    // List position sets priority, so the first entry sorts ahead of the second.
    val installedDocuments = listOf("com.android.documentsui", "com.google.android.documentsui")
    return context.packageManager
        .queryIntentActivities(base, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER)
        .filter { resolved ->
            val application = resolved.activityInfo.applicationInfo
            // Counting updated system apps keeps a system documents app eligible after it has
            // received an update.
            val system = application.flags and
                (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            // GET_RESOLVED_FILTER is what fills resolved.filter, so without it only the
            // package-name test could pass.
            val documentProvider = resolved.activityInfo.packageName in installedDocuments ||
                resolved.filter?.typesIterator()?.asSequence()?.any {
                    it == DocumentsContract.Document.MIME_TYPE_DIR
                } == true
            system && documentProvider
        }
        .sortedBy { resolved -> installedDocuments.indexOf(resolved.activityInfo.packageName).let { if (it < 0) installedDocuments.size else it } }
        .any { resolved -> runCatching {
            // A copy of the base intent with an explicit component targets just this candidate.
            context.startActivity(Intent(base).setComponent(ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name)))
            true
        }.getOrDefault(false) }
}
