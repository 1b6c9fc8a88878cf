/*
 * Pairs the raw first-choice message JSON with its parsed token usage.
 */
package com.velvonor.player.ai

import com.velvonor.player.model.AssistantUsage
import org.json.JSONObject

data class AiReply(val message: JSONObject, val usage: AssistantUsage)
