/*
 * Names a music task's state: Running, or one of four outcomes.
 */
package com.velvonor.player.model

enum class MusicTaskOutcome {
    Running,
    Completed,
    Failed,
    Cancelled,
    Interrupted,
}
