/*
 * Holds Throwable::message as a value, for passing it as a function.
 */
package com.velvonor.player

internal val throwableMessage = Throwable::message
