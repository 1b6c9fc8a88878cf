/*
 * Decodes the script's single Base64 argument into a string holding one character per decoded
 * byte.
 */
package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.Base64

internal class AtobBinding(
    private val js: QuickJs,
    private val name: String,
) : FunctionBinding<String> {
    override fun invoke(args: Array<Any?>): String {
        val value = args.single() as String
        // ISO-8859-1 maps each byte 0–255 to the same character code; invalid Base64 throws.
        return String(Base64.getDecoder().decode(value), Charsets.ISO_8859_1)
    }
}
