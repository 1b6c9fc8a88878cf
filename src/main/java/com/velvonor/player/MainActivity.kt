/*
 * Hosts the Compose UI in an edge-to-edge window with transparent system bars and builds the
 * platform services. It then launches a lifecycle-scoped coroutine that installs built-in sources,
 * swallowing any failure, and then restores assistant state.
 */
package com.velvonor.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.platform.AndroidPlatformServices
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var services: AndroidPlatformServices

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        )
        // The contrast-enforcement flags exist only from Android 10 (API Q); left on, the system
        // may tint the bars and undo the transparency.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // Assigned before setContent, since the lateinit field throws if it is read while unset.
        services = AndroidPlatformServices(this)
        // The built-in music sources are there from the first start: installed once, off the main thread.
        (services.musicAssistant as? JvmMusicAssistant)?.let { assistant ->
            lifecycleScope.launch { runCatching { assistant.sources.ensureBuiltinSources() }; assistant.restoreState() }
        }
        setContent { App(services = services) }
    }
}
