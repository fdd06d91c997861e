package app.agent

import com.altatix.mcp.McpPrompt

/**
 * Only tools() is abstract, so a lambda can implement this; the other members default to nothing.
 */
fun interface CapabilitySource {
    fun tools(): List<Tool>

    /** A label for an executed call, or null. */
    fun label(session: Session): String? = null

    /** A display-safe detail for an executed call, or null to show no detail. */
    fun detail(session: Session): String? = null

    /** The module's reusable prompts. */
    fun prompts(): List<McpPrompt> = emptyList()
}
