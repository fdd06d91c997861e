/*
 * Tests the smaller parts: McpPrompt's argument names, AgentContext display names, protocol
 * version negotiation and the high-water mark in RequestStats.
 */
package app.agent

import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PartsTest {
    @Test
    fun `a prompt refuses two arguments of one name`() {
        assertThrows<IllegalArgumentException> {
            // Two arguments that are both named a make the constructor throw
            // IllegalArgumentException.
            McpPrompt("p", "P", "", listOf(McpPromptArgument("a", ""), McpPromptArgument("a", "")), "{{a}}")
        }
    }

    @Test
    fun `agent names are made readable`() {
        // Known client names map to fixed display names, unknown ones pass through as given, and a
        // blank name becomes A coding agent.
        val names = listOf("claude-codex", "openai-codex", "agy", "Antigravity IDE", "my-agent", " ")
            .map { AgentContext(it).displayName }
        assertEquals(listOf("Claude Code", "Codex", "Antigravity", "Antigravity", "my-agent", "A coding agent"), names)
    }

    @Test
    fun `protocol versions negotiate to a known one or the latest`() {
        // A known version is returned as given, an unknown one gives latestVersion, and null gives
        // a fixed version.
        assertEquals("2024-11-05", ProtocolVersions.negotiateVersion("2024-11-05"))
        assertEquals(ProtocolVersions.latestVersion, ProtocolVersions.negotiateVersion("1999-01-01"))
        assertEquals("2025-11-25", ProtocolVersions.negotiateVersion(null))
    }

    @Test
    fun `the high-water mark never goes down`() {
        // The mark starts at 40, so recording 25 leaves it at 40 and recording 60 raises it to 60.
        val stats = RequestStats(null, "/mcp", "tools/call", null, "curl", 40)
        stats.recordHighWaterMark(25)
        assertEquals(40, stats.highWaterMark)
        stats.recordHighWaterMark(60)
        assertEquals(60, stats.highWaterMark)
    }
}
