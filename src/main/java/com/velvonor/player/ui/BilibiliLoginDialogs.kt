/*
 * Shows a Bilibili QR-code login dialog and the account settings section that opens it and stores
 * the cookie it returns. The dialog first asks the music assistant service for a QR session, then
 * polls that session's key every two seconds and turns each poll status into a status line. It
 * draws the code itself from a square bit matrix. Bumping a retry counter restarts the whole
 * fetch-then-poll cycle. The account section saves a successful cookie into the settings and can
 * clear it again.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.BiliQrPollStatus
import com.velvonor.player.model.BiliQrSession
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fetch and polling live in two LaunchedEffects tied together only by the session state: the fetch
 * effect writes session, and the poll effect is keyed on that session's qrcodeKey.
 */
@Composable
fun BilibiliQrLoginDialog(
    services: PlatformServices?,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit
) {
    var session by remember { mutableStateOf<BiliQrSession?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var statusMessage by remember { mutableStateOf("正在获取二维码...") }
    var isExpired by remember { mutableStateOf(false) }
    // Only ever incremented, so each press of a refresh button gives the fetch effect a new key
    // and makes it run again.
    var retryCount by remember { mutableStateOf(0) }

    // Runs on first composition and again on every retryCount change, resetting isExpired so
    // polling can resume for the new code.
    LaunchedEffect(retryCount) {
        isLoading = true
        statusMessage = "正在获取二维码..."
        isExpired = false
        // A null services or musicAssistant gives a null session, which shows the failure message
        // and the refresh button.
        val newSession = services?.musicAssistant?.createBilibiliQrSession()
        session = newSession
        isLoading = false
        statusMessage = if (newSession == null) {
            "获取二维码失败，请检查网络后重试"
        } else {
            "请使用哔哩哔哩手机客户端扫码"
        }
    }

    // Captured as a local val so the null checks below smart-cast inside the lambdas and the
    // Canvas block.
    val currentSession = session
    // A new key cancels the previous polling coroutine and starts a fresh one; a null key ends the
    // effect at once.
    LaunchedEffect(currentSession?.qrcodeKey) {
        val qrcodeKey = currentSession?.qrcodeKey ?: return@LaunchedEffect
        // Poll every two seconds until login succeeds, the code expires or polling is impossible
        while (isActive && !isExpired) {
            delay(2_000)
            // A null poll result stops polling without touching the current message.
            val result = services?.musicAssistant?.pollBilibiliQrStatus(qrcodeKey) ?: break
            when (result.status) {
                BiliQrPollStatus.WAITING -> {
                    statusMessage = result.message.ifBlank { "请使用哔哩哔哩手机客户端扫码" }
                }
                BiliQrPollStatus.SCANNED -> {
                    statusMessage = result.message.ifBlank { "已扫码，请在手机端确认登录" }
                }
                BiliQrPollStatus.SUCCESS -> {
                    statusMessage = "登录成功！正在保存..."
                    // A null or blank cookie skips onSuccess, but polling still stops, so the
                    // dialog stays open showing the success text.
                    result.cookie?.takeIf { it.isNotBlank() }?.let(onSuccess)
                    break
                }
                BiliQrPollStatus.EXPIRED -> {
                    // Setting isExpired both ends the loop and shows the refresh overlay over the
                    // code.
                    isExpired = true
                    statusMessage = result.message.ifBlank { "二维码已失效，请刷新" }
                    break
                }
                // Errors keep polling, and the server message is shown as given, even when blank.
                BiliQrPollStatus.ERROR -> {
                    statusMessage = result.message
                }
            }
        }
    }

    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (isExpired || currentSession == null) {
                TextButton(
                    onClick = { 
                        retryCount++
                    }
                ) { Text("刷新二维码") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("哔哩哔哩扫码登录") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(210.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (isLoading) {
                        CircularProgressIndicator()
                    } else if (currentSession != null) {
                        Box(
                            modifier = Modifier
                                .size(200.dp)
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .padding(8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Canvas(modifier = Modifier.fillMaxSize()) {
                                // bits must hold at least n*n entries, or the index below goes out
                                // of bounds.
                                val n = currentSession.matrixSize
                                if (n <= 0) return@Canvas
                                // The Canvas is the 200dp box minus 8dp padding on each side, so
                                // it is 184dp wide; with n of 23, each cell is 8dp. Cell (row 2,
                                // col 5) then reads bits[51] and draws at x 40dp, y 16dp.
                                val cellSize = size.width / n
                                // bits is stored row by row
                                for (row in 0 until n) {
                                    for (col in 0 until n) {
                                        if (currentSession.bits[row * n + col]) {
                                            drawRect(
                                                color = Color.Black,
                                                topLeft = Offset(col.toFloat() * cellSize, row.toFloat() * cellSize),
                                                size = Size(cellSize, cellSize)
                                            )
                                        }
                                    }
                                }
                            }
                            // A 0.88-alpha white layer dims the expired code, and its button
                            // raises retryCount just like the confirm-slot button.
                            if (isExpired) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color.White.copy(alpha = 0.88f)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    FilledTonalButton(onClick = { retryCount++ }) {
                                        Text("刷新二维码")
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
                // Uses the error colour only while the code is expired; any other message uses
                // onSurfaceVariant.
                Text(
                    text = statusMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isExpired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

/** The Bilibili account part of the settings: QR login, whose cookie goes into the saved settings, and clearing that cookie. */
@Composable
internal fun BilibiliAccountSection() {
    // Without a music-features controller in the composition, the whole section is left out.
    val controller = LocalMusicFeatures.current ?: return
    var showQr by remember { mutableStateOf(false) }
    SectionHeader("B 站账号")
    Row {
        FilledTonalButton(onClick = { showQr = true }, Modifier.tutorialTarget(TutorialTarget.BiliLogin), content = qrLoginButton)
        // Logging out: the saved settings keep no cookie, so the vault holds none.
        if (controller.settings.bilibiliCookie.isNotBlank()) TextButton(onClick = { controller.save(controller.settings.copy(bilibiliCookie = "")) }, content = clearCookieLabel)
    }
    // Dismissing only hides the dialog; on success it is hidden first, then a copy of the settings
    // with the new cookie is saved.
    if (showQr) BilibiliQrLoginDialog(controller.services, { showQr = false }) { cookie ->
        showQr = false
        controller.save(controller.settings.copy(bilibiliCookie = cookie))
    }
}
