/*
 * The two directions a sync run can take: export or import.
 */
package com.velvonor.player

internal enum class SyncAction { Export, Import }
