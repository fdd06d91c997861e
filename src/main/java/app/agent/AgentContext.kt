/*
 * Stores an agent's raw name as a coroutine context element and maps it to a readable display
 * name.
 */
package app.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AgentContext(private val rawName: String) :
    AbstractCoroutineContextElement(Key) {

    /** A readable agent name derived from the raw name. */
    val displayName: String
        get() = when {
            // Checks run in order, so "my-claude-codex" matches here first and shows as "Claude
            // Code"; a blank name falls through to the generic label.
            rawName.lowercase().contains("claude") -> "Claude Code"
            rawName.lowercase().contains("codex") -> "Codex"
            rawName.lowercase().contains("antigravity") ||
                rawName.equals("agy", ignoreCase = true) -> "Antigravity"
            rawName.isNotBlank() -> rawName
            else -> "A coding agent"
        }

    companion object Key : CoroutineContext.Key<AgentContext>
}
