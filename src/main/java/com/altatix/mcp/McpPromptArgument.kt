/*
 * Describes one prompt argument; a required one must be given non-blank when a prompt renders.
 */
package com.altatix.mcp

public data class McpPromptArgument(
    val name: String,
    val description: String,
    val required: Boolean = false,
)
