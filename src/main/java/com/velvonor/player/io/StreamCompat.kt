package com.velvonor.player.io

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads at most [limit] bytes, stopping at end of stream or once the limit is reached. */
fun InputStream.readUpTo(limit: Int): ByteArray {
    require(limit >= 0) { "读取上限不能为负数" }
    // A zero limit returns without touching the stream.
    if (limit == 0) return ByteArray(0)
    // The buffer is no larger than the limit, so small reads stay small.
    val bufferSize = minOf(limit, DEFAULT_BUFFER_SIZE)
    val output = ByteArrayOutputStream(bufferSize)
    val buffer = ByteArray(bufferSize)
    var remaining = limit
    while (remaining > 0) {
        // Never requesting more than remaining keeps the output at or below limit bytes.
        val read = read(buffer, 0, minOf(buffer.size, remaining))
        if (read < 0) break
        if (read == 0) {
            // read(byte[], int, int) may legally return 0; read(), however,
            // is required to block until a byte or EOF is known.
            val value = this.read()
            if (value < 0) break
            output.write(value)
            remaining--
        } else {
            output.write(buffer, 0, read)
            remaining -= read
        }
    }
    return output.toByteArray()
}
