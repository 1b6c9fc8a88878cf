package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.callNormalWithTypedArg
import java.util.Base64
import kotlin.reflect.typeOf

internal class BtoaBinding(
    private val js: QuickJs,
    private val name: String,
) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any {
        // ISO-8859-1 maps each char to one byte, matching btoa's Latin-1 input, so "hi" encodes as
        // "aGk=".
        return callNormalWithTypedArg(name, js.typeConverters, args, typeOf<String>()) { value: String ->
            Base64.getEncoder().encodeToString(value.toByteArray(Charsets.ISO_8859_1))
        }
    }
}
