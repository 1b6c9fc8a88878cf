/*
 * Defines a suspending, argument-free report function; calling it has no effect.
 */
package com.velvonor.player

@Suppress("FunctionNaming", "EmptyFunctionBlock")
internal suspend fun report() {
}
