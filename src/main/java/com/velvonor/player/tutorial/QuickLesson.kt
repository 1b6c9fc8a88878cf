/*
 * Holds one quick lesson page: title, body, points and illustration strings.
 */
package com.velvonor.player.tutorial

data class QuickLesson(
    val title: String,
    val body: String,
    val points: List<String>,
    val illustration: List<String>
)
