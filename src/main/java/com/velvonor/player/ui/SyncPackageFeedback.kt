/*
 * Two Compose dialogs for playlist package sync: one is shown while an export or import runs, and
 * the other reports a finished SyncPackageOutcome. The progress dialog has no progress value or
 * cancel action, and its only button calls onDismiss. The result dialog shows save details only
 * for a successful export, and shows the report message in every other case. Opening the save
 * location is handed to the suspend onOpenLocation callback, run in a coroutine from the
 * composition scope. Flags for copied, opening and open failure are remembered per outcome, so
 * each new outcome starts with them cleared.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
internal fun SyncPackageProgressDialog(
    exporting: Boolean,
    onDismiss: () -> Unit,
) {
    // Both the button and a dismiss request only call onDismiss, and nothing here stops the
    // running job, which is why the button is labelled as running in the background.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("后台运行")
            }
        },
        title = {
            Text(
                if (exporting) "正在导出歌单" else "正在导入歌单",
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // No progress amount is passed, so the bar is indeterminate.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = if (exporting) {
                        "正在打包音频、封面和歌单。文件较大时需要一些时间，完成后会显示保存位置。"
                    } else {
                        "正在校验歌单文件并导入音乐库，请稍候。"
                    },
                )
                Text(
                    text = "可以继续使用应用，请保持应用运行。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
internal fun SyncPackageResultDialog(
    outcome: SyncPackageOutcome,
    onDismiss: () -> Unit,
    onOpenLocation: suspend (String) -> Boolean,
) {
    val report = outcome.report
    // This is non-null only when the export succeeded; a successful import, for example, gives
    // null, and the dialog falls back to report.message.
    val exportedPackage = report.exportedPackage.takeIf { report.success && outcome.exporting }
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // Keying remember on outcome resets these flags when a different outcome is passed in.
    var copied by remember(outcome) { mutableStateOf(false) }
    var opening by remember(outcome) { mutableStateOf(false) }
    var openFailed by remember(outcome) { mutableStateOf(false) }
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("完成")
            }
        },
        dismissButton = exportedPackage?.openLocationLabel?.let { label ->
            {
                // This button exists only when the exported package has an openLocationLabel;
                // otherwise dismissButton is null and no button is shown.
                TextButton(
                    onClick = {
                        opening = true
                        scope.launch {
                            // openFailed becomes true when the callback returns false or throws a
                            // non-cancellation exception.
                            openFailed = try {
                                // The callback gets locationUri when it is set, and otherwise the
                                // plain directory path.
                                !onOpenLocation(
                                    exportedPackage.locationUri
                                        ?: exportedPackage.directory,
                                )
                            } catch (ex: CancellationException) {
                                // Cancellation is rethrown so that, when the scope is cancelled as
                                // the dialog leaves composition, the cancellation is not reported
                                // as an open failure.
                                throw ex
                            } catch (_: Exception) {
                                true
                            } finally {
                                // Clearing opening in finally re-enables the button after success,
                                // failure or cancellation.
                                opening = false
                            }
                        }
                    },
                    enabled = !opening,
                ) {
                    Text(
                        if (opening) {
                            "正在打开…"
                        } else {
                            label
                        },
                    )
                }
            }
        },
        title = {
            Text(
                when {
                    // exporting is checked before success, so the four combinations give four
                    // distinct titles.
                    outcome.exporting && report.success -> "歌单导出完成"
                    outcome.exporting -> "歌单未能导出"
                    report.success -> "歌单导入完成"
                    else -> "歌单未能导入"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (exportedPackage == null) {
                    Text(report.message)
                } else {
                    Text("文件已保存，可以在文件管理中找到或分享给其他设备。")
                    Text("保存位置", style = MaterialTheme.typography.labelLarge)
                    // SelectionContainer lets the user select the path text directly.
                    SelectionContainer {
                        Text(exportedPackage.directory)
                    }
                    Text("文件名", style = MaterialTheme.typography.labelLarge)
                    SelectionContainer {
                        Text(exportedPackage.fileName)
                    }
                    TextButton(
                        onClick = {
                            clipboardManager.setText(AnnotatedString(exportedPackage.directory))
                            copied = true
                        },
                    ) {
                        Text(if (copied) "已复制保存位置" else "复制保存位置")
                    }
                }
                // openFailed is set only by the open button, so this error can appear only in the
                // successful-export branch.
                if (openFailed) {
                    Text(
                        text = "无法打开文件管理器，请按上方保存位置手动查找。",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
