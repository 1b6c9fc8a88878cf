/*
 * Accent colour choices, each carrying a Chinese display label.
 */
package com.velvonor.player.model

enum class AccentMode(val label: String) { Sage("浅灰绿"), IceBlue("冰蓝银白"), Weather("随天气") }
