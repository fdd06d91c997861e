package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/**
 * One call of a tool: its call id, the tool's name, and the arguments object.
 */
public data class ToolCall(
    val id: String,
    val name: String,
    val arguments: JsonNode,
)
