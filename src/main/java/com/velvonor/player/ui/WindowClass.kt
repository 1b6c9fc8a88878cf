/*
 * Three window classes, with ordinals 0 to 2 in the declared order Compact, Medium, Expanded.
 */
package com.velvonor.player.ui

internal enum class WindowClass { Compact, Medium, Expanded }
