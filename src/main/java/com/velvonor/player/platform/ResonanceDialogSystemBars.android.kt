package com.velvonor.player.platform

import android.graphics.Color
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

// System bars are declared for the Activity, but Compose dialogs live in a
// separate Android window. Configure that window locally so modal scrims draw
// edge to edge and its system bar icons follow the app theme.
@Composable
fun ResonanceDialogSystemBars(darkTheme: Boolean) {
    val view = LocalView.current
    // This runs after every composition, so a change to darkTheme is applied to the window.
    SideEffect {
        // The dialog window can sit on the view or its parent; outside a dialog, nothing is
        // changed.
        val window = (view as? DialogWindowProvider)?.window
            ?: (view.parent as? DialogWindowProvider)?.window
            ?: return@SideEffect
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Contrast enforcement can only be switched off from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // A light theme needs dark icons, so light appearance is set when darkTheme is false.
            isAppearanceLightStatusBars = !darkTheme
            isAppearanceLightNavigationBars = !darkTheme
        }
    }
}
