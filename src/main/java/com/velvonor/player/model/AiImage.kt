/*
 * Raw image bytes with their MIME type, JPEG unless given.
 */
package com.velvonor.player.model

data class AiImage(val bytes: ByteArray, val mimeType: String = "image/jpeg")
