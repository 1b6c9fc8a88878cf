/*
 * Hands a script's JSON request payload to the registry's network client and returns the client's
 * result as a string.
 */
package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import org.json.JSONObject

internal class SourceRequestBinding(
    private val js: QuickJs,
    private val name: String,
    private val networkEnabled: Boolean,
    private val registry: MusicSourceRegistry,
) : AsyncFunctionBinding<String> {
    override suspend fun invoke(args: Array<Any?>): String {
        val payload = args.single() as String
        // With networking disabled, this throws before the payload is parsed or sent.
        check(networkEnabled) { "安装检查期间不执行网络请求" }
        // Malformed JSON makes the JSONObject constructor throw.
        return registry.network.request(JSONObject(payload)).toString()
    }
}
