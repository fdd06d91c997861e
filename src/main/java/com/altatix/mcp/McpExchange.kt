/*
 * Bundles a status code with an optional JSON body and an optional session id.
 */
package com.altatix.mcp

import tools.jackson.databind.JsonNode

public data class McpExchange(
    val status: Int,
    val body: JsonNode?,
    val sessionId: String? = null,
)
