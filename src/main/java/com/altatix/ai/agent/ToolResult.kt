package com.altatix.ai.agent

/**
 * What a tool call returns: how it ended, and the text for the caller.
 */
public data class ToolResult(
    val status: ToolStatus,
    val text: String,
)
