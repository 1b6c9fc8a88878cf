/*
 * Holds a QR login session: its key, login URL, matrix size and encoded bit grid.
 */
package com.velvonor.player.model

data class BiliQrSession(val qrcodeKey: String, val loginUrl: String, val matrixSize: Int, val bits: BooleanArray)
