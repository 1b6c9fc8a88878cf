package com.velvonor.player.platform

/** Lets the Escape shortcut go back the way the shell's back handlers would. */
internal object KeyboardBackNavigation {
    /** The back dispatcher of the shell that is showing; set by the shell. */
    var dispatcher: UiBackDispatcher? = null

    fun handle(): Boolean = dispatcher?.handle() == true
}
