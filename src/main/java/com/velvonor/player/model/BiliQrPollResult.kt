/*
 * Result of one Bili QR login poll, with an optional cookie and message.
 */
package com.velvonor.player.model

data class BiliQrPollResult(
    val status: BiliQrPollStatus,
    val cookie: String? = null,
    val message: String = "",
)
