package com.velvonor.player.model

/** 仅驻留内存的接口设置草稿；应用被系统回收或进程结束后即丢弃。 */
data class AiConnectionDraft(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val vision: Boolean
)
