/*
 * Returns the requested number of cryptographically strong random bytes, Base64-encoded so they
 * reach the script as a string.
 */
package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.security.SecureRandom
import java.util.Base64

internal class RandomBinding(
    private val js: QuickJs,
    private val name: String,
) : FunctionBinding<String> {
    override fun invoke(args: Array<Any?>): String {
        val size = (args.single() as Number).toInt()
        // Sizes outside 1–4096 throw, so 0 and 5000 fail. Fractions are truncated first, so 2.9
        // yields 2 bytes.
        require(size in 1..4096) { "随机字节请求过大" }
        val bytes = ByteArray(size)
        SecureRandom().nextBytes(bytes)
        return Base64.getEncoder().encodeToString(bytes)
    }
}
