/*
 * Classifies a tool's side effect, which sets its readOnlyHint and openWorldHint in tools/list.
 */
package com.altatix.ai.agent

/**
 * What running a tool does to the world; [acts] is false only for a tool that just reads.
 */
public enum class ToolEffect(public val acts: Boolean) {
    READ_ONLY(false),
    LOCAL(true),
    EXTERNAL(true),
}
