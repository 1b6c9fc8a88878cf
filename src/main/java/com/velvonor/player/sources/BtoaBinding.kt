/*
 * Base64-encodes the script's single string argument and undoes the decoding binding.
 */
package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.Base64

internal class BtoaBinding(
    private val js: QuickJs,
    private val name: String,
) : FunctionBinding<String> {
    override fun invoke(args: Array<Any?>): String {
        val value = args.single() as String
        // ISO-8859-1 turns each character into one byte, so characters above U+00FF are replaced
        // rather than rejected.
        return Base64.getEncoder().encodeToString(value.toByteArray(Charsets.ISO_8859_1))
    }
}
