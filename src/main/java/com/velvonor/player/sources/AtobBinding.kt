package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.callNormalWithTypedArg
import java.util.Base64
import kotlin.reflect.typeOf

internal class AtobBinding(
    private val js: QuickJs,
    private val name: String,
) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any {
        // Invalid Base64 throws. ISO-8859-1 turns each decoded byte into one char (0-255), so
        // atob(btoa(s)) returns any Latin-1 string.
        return callNormalWithTypedArg(name, js.typeConverters, args, typeOf<String>()) { value: String ->
            String(Base64.getDecoder().decode(value), Charsets.ISO_8859_1)
        }
    }
}
