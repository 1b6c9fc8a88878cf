package com.velvonor.player.media

import java.net.HttpURLConnection
import kotlinx.coroutines.awaitCancellation

// Disconnects the connection once the surrounding job is cancelled.
suspend fun watchdog(http: HttpURLConnection): Nothing = try {
    // Suspends until cancelled, so only cancellation reaches the finally block.
    awaitCancellation()
} finally {
    http.disconnect()
}
