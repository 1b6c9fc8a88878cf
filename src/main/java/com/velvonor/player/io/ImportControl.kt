/*
 * A cancel flag any thread may set; check throws CancellationException once the flag is set or the
 * current thread is interrupted.
 */
package com.velvonor.player.io

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class ImportControl {
    private val cancelled = AtomicBoolean(false)
    val isCancelled get() = cancelled.get()
    fun cancel() = cancelled.set(true)
    fun check() {
        if (isCancelled || Thread.currentThread().isInterrupted)
            throw CancellationException("已取消；已完成的歌曲已保留")
    }
}
