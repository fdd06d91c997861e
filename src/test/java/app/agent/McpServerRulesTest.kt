/*
 * Tests the server's refusals and error paths: malformed JSON-RPC bodies, bad tools/call requests,
 * a label that refuses calls, and tool refusals, timeouts and failures. It also checks prompt
 * arguments. Every request goes through post, so any session the server makes is kept as s1 in the
 * shared SessionStore. callText asserts that a tools/call answer is an error result before it
 * returns the text.
 */
package app.agent

import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode

class McpServerRulesTest {
    private val echo = tool("echo") { ToolResult(ToolStatus.SUCCEEDED, "echoed") }
    /**
     * Its own 1 s timeout is below the server's 2 s, so the message names 1 s. Since delay is
     * cancellable, the test never waits the full 30 s.
     */
    private val slow = tool("slow", timeoutMillis = 1_000) { delay(30_000); ToolResult(ToolStatus.SUCCEEDED, "late") }
    private val refusing = tool("refusing") { throw ToolRefusedException("not here") }
    /**
     * reader and writer fail the same way and differ only in effect, which picks the message:
     * READ_ONLY says to go on without it, and LOCAL warns that it may have taken effect.
     */
    private val reader = tool("reader") { error("boom") }
    private val writer = tool("writer", ToolEffect.LOCAL) { error("boom") }
    private val sessions = SessionStore()
    /**
     * Read by label on each call; a non-null label refuses the call with that text.
     */
    private var refuse = false
    private val prompt = McpPrompt(
        name = "show", title = "Show", description = "Shows values.",
        arguments = listOf(McpPromptArgument("who", "Who", required = true), McpPromptArgument("what", "What")),
        template = "{{who}}: {{what}}",
    )
    /**
     * timeoutMs of 2_000 is the server-wide limit for tools that set no timeout of their own.
     */
    private val server = McpServer("test", "Test", "1.0", object : CapabilitySource {
        override fun tools() = listOf(echo, slow, refusing, reader, writer)
        override fun prompts() = listOf(prompt)
        override fun label(session: Session) = if (refuse) "Not now." else null
    }, sessions, timeoutMs = 2_000)

    private fun protocolError(body: String): Pair<Int, Int> {
        val reply = server.post(body)
        return reply.status to reply.body!!.at("/error/code").asInt()
    }

    private fun callText(params: String): String {
        val result = server.post(message("tools/call", params)).body!!.get("result")
        assertTrue(result.get("isError").asBoolean())
        return result.at("/content/0/text").asString()
    }

    private fun prompt(arguments: String): JsonNode =
        server.post(message("prompts/get", """{"name":"show","arguments":$arguments}""")).body!!

    @Test
    fun `malformed bodies and messages get protocol errors`() {
        // Unparseable or empty bodies are parse errors, -32700, with HTTP 400. An empty batch is
        // an invalid request with 400, while a parsed message with the wrong jsonrpc gets -32600
        // with 200, and an unknown method gets -32601.
        assertEquals(400 to -32700, protocolError("{not json"))
        assertEquals(400 to -32700, protocolError(""))
        assertEquals(400 to -32600, protocolError("[]"))
        assertEquals(200 to -32600, protocolError("""{"jsonrpc":"1.0","id":1,"method":"ping"}"""))
        assertEquals(200 to -32601, protocolError(message("nope")))
        // A message with a result and no method is a reply from the client, accepted with 202.
        assertEquals(202, server.post("""{"jsonrpc":"2.0","id":5,"result":{}}""").status)
    }

    @Test
    fun `tools call refuses bad requests`() {
        assertTrue(callText("{}").startsWith("A tools/call names no tool."))
        assertTrue(callText("""{"name":"none"}""").startsWith("There is no tool named none."))
        // Arguments that are present but not an object are refused with this exact message.
        assertEquals("The arguments of echo must be a JSON object.", callText("""{"name":"echo","arguments":[1]}"""))
    }

    @Test
    fun `a refusal by the registry is answered and not counted`() {
        // The label's text becomes the error result, and the refused call is not counted.
        refuse = true
        assertEquals("Not now.", callText("""{"name":"echo"}"""))
        refuse = false
        server.post(message("tools/call", """{"name":"echo"}"""))
        // Without a session id, both calls ran on the one kept under "s1"; one was counted before this.
        assertEquals(2, sessions.find("s1")!!.incrementHitCount())
    }

    @Test
    fun `refusals, timeouts and failures become error results`() {
        // A ToolRefusedException's message comes back prefixed with Refused:.
        assertEquals("Refused: not here", callText("""{"name":"refusing"}"""))
        // The timeout is given in seconds in the message, so 1_000 ms shows as 1 s.
        assertEquals(
            "slow took longer than 1 s and was stopped. Ask for less: a narrower query or a smaller range.",
            callText("""{"name":"slow"}"""),
        )
        assertEquals("reader failed unexpectedly. Go on without it.", callText("""{"name":"reader"}"""))
        assertEquals(
            "writer failed part-way, and may have taken effect: check before trying again.",
            callText("""{"name":"writer"}"""),
        )
    }

    @Test
    fun `prompts get checks the prompt and its required arguments`() {
        // An unknown prompt is an invalid-params error, -32602.
        assertEquals(-32602, server.post(message("prompts/get", """{"name":"none"}""")).body!!.at("/error/code").asInt())
        assertEquals("show needs who.", prompt("{}").at("/error/message").asString())
        // A required value made only of spaces counts as missing.
        assertEquals(-32602, prompt("""{"who":"  "}""").at("/error/code").asInt())
        // Non-string values are inserted as their JSON text, so 3 gives 3 and the object gives
        // {"a":1}.
        assertEquals(
            """3: {"a":1}""",
            prompt("""{"who":3,"what":{"a":1}}""").at("/result/messages/0/content/text").asString(),
        )
    }
}
