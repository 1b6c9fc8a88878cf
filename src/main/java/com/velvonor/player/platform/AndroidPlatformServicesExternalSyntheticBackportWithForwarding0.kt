/*
 * Declares an empty class whose only constructor is private.
 */
package com.velvonor.player.platform

internal class AndroidPlatformServicesExternalSyntheticBackportWithForwarding0 private constructor()
