/*
 * Lists how a tool call can end; only SUCCEEDED leaves isError false.
 */
package com.altatix.ai.agent

/**
 * How a tool call ended; all but SUCCEEDED are reported as errors.
 */
public enum class ToolStatus {
    SUCCEEDED,
    REFUSED,
    FAILED,
    UNKNOWN,
}
