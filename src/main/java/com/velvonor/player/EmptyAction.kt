/*
 * Defines a private suspending function that does nothing and returns Unit.
 */
package com.velvonor.player

private suspend fun emptyAction() = Unit
