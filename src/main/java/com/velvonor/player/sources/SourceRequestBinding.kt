package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.callSuspendWithTypedArg
import org.json.JSONObject
import kotlin.reflect.typeOf

internal class SourceRequestBinding(
    private val js: QuickJs,
    private val name: String,
    private val networkEnabled: Boolean,
    private val registry: MusicSourceRegistry,
) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): Any? {
        return callSuspendWithTypedArg(name, js.typeConverters, args, typeOf<String>()) { payload: String ->
            check(networkEnabled) { "安装检查期间不执行网络请求" }
            // The payload must be a JSON object string; malformed JSON throws.
            registry.network.request(JSONObject(payload)).toString()
        }
    }
}
