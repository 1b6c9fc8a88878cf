/*
 * States a Bili QR login poll can report, from waiting through success or error.
 */
package com.velvonor.player.model

enum class BiliQrPollStatus {
    WAITING,
    SCANNED,
    EXPIRED,
    SUCCESS,
    ERROR,
}
