/*
 * Runs a script in a fresh, resource-limited QuickJS engine and returns the string value of a
 * trailing expression. Host functions for requests, Base64 and random bytes are bound first. Then
 * the shim, optional crypto module, script and expression are joined into one program. The engine
 * is closed whether evaluation succeeds or throws.
 */
package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import kotlinx.coroutines.Dispatchers

internal suspend fun evaluateScript(
    script: String,
    expression: String,
    networkEnabled: Boolean,
    registry: MusicSourceRegistry,
): String {
    val js = QuickJs.create(Dispatchers.Default)
    return try {
        // Caps the heap at 32 MiB, the stack at 512 KiB and evaluation at five seconds.
        js.memoryLimit = 32L * 1024L * 1024L
        js.maxStackSize = 512L * 1024L
        js.evaluationTimeoutMillis = 5_000L
        // The request binding is always defined, but it throws when networkEnabled is false.
        js.defineBinding(
            "__sourceRequest",
            SourceRequestBinding(
                js = js,
                name = "__sourceRequest",
                networkEnabled = networkEnabled,
                registry = registry,
            ),
        )
        js.defineBinding("__sourceBtoa", BtoaBinding(js, "__sourceBtoa"))
        js.defineBinding("__sourceAtob", AtobBinding(js, "__sourceAtob"))
        js.defineBinding("__sourceRandom", RandomBinding(js, "__sourceRandom"))
        // Scripts that reference crypto-js get the bundled library wrapped as a CommonJS-style module.
        val requireModule = if (script.contains("crypto-js")) {
            "var __cryptoModule={exports:{}};(function(module,exports){\n" +
                MusicSourceRegistry.cryptoScript +
                "\n})(__cryptoModule,__cryptoModule.exports);\n"
        } else {
            ""
        }
        // The newline and semicolon end the script's last statement, so the expression is
        // evaluated on its own and its value becomes the result.
        val wrapped = MusicSourceRegistry.SHIM + "\n" + requireModule + script + "\n;" + expression
        js.evaluate<String>(wrapped, "main.js")
    } finally {
        js.close()
    }
}
