/*
 * Built-in service presets, each pairing a display label with a base endpoint and a default model
 * name.
 */
package com.velvonor.player.model

/** 内置服务商预置的接口地址与默认模型。 */
enum class AiProvider(
    val label: String,
    val url: String,
    val defaultModel: String
) {
    Qwen("通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen3-vl-flash"),
    DeepSeek("DeepSeek", "https://api.deepseek.com/v1", "deepseek-flash"),
    Doubao("豆包 · 火山方舟", "https://ark.cn-beijing.volces.com/api/v3", ""),
    Custom("自定义兼容接口", "", "")
}
