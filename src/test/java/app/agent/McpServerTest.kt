/*
 * Tests the server's normal flows: initialize and its session, ping, tools/list with its hints,
 * tools/call with an agent context, and prompts. It also covers the transport rules for batches,
 * notifications and unknown session ids. The shared server offers echo, failing and who, the greet
 * prompt and fixed instructions. A few tests build their own McpServer to see what is left out
 * when a source offers less.
 */
package app.agent

import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlin.coroutines.coroutineContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class McpServerTest {
    private val greet = McpPrompt(
        name = "greet", title = "Greeting", description = "Greets someone.",
        arguments = listOf(McpPromptArgument("name", "Who", required = true), McpPromptArgument("tone", "How")),
        template = "Greet {{name}} in a {{tone|friendly}} tone.",
    )
    private val echo = tool("echo") { ToolResult(ToolStatus.SUCCEEDED, it.arguments.get("q").asString()) }
    private val failing = tool("failing") { ToolResult(ToolStatus.FAILED, "It broke.") }
    /**
     * Reads the AgentContext that the call runs under and answers its display name, showing which
     * client the session belongs to.
     */
    private val whoCalls = tool("who") { ToolResult(ToolStatus.SUCCEEDED, coroutineContext[AgentContext]!!.displayName) }
    private val server = McpServer("test", "Test", "1.0", object : CapabilitySource {
        override fun tools() = listOf(echo, failing, whoCalls)
        override fun prompts() = listOf(greet)
        override fun detail(session: Session) = "Use echo."
    })

    /**
     * The clientInfo name becomes the session's client name, and the requested protocol version is
     * one the server keeps.
     */
    private fun initialize(on: McpServer = server, client: String = "tester") = on.post(
        message("initialize", """{"protocolVersion":"2025-03-26","clientInfo":{"name":"$client","version":"1"}}"""),
    )

    @Test
    fun `initialize creates a session with the negotiated version, capabilities and instructions`() {
        val reply = initialize()
        // post supplies s1 as the id for a session the call creates.
        assertEquals("s1", reply.sessionId)
        assertTrue(server.hasSession("s1"))
        val result = reply.body!!.get("result")
        assertEquals("2025-03-26", result.get("protocolVersion").asString())
        assertTrue(result.get("capabilities").has("prompts"))
        assertEquals("Use echo.", result.get("instructions").asString())
        // Once created, the session id is accepted on later requests.
        assertEquals(200, server.post(message("ping"), "s1").status)

        // A CapabilitySource built from a lambda gives only its tools. Without prompts or detail,
        // the result has no prompts capability and no instructions.
        val bare = initialize(McpServer("bare", "Bare", "1.0", { emptyList() })).body!!.get("result")
        assertFalse(bare.get("capabilities").has("prompts"))
        assertFalse(bare.has("instructions"))
    }

    @Test
    fun `ping answers an empty result`() {
        val body = server.post(message("ping", id = 7)).body!!
        assertEquals(7, body.get("id").asInt())
        // The result is an empty object carrying the request's id.
        assertTrue(body.get("result").isEmpty)
    }

    @Test
    fun `tools list describes each tool with its schema and hints`() {
        val titled = Tool(
            "fetch", "Fetch a page", "Fetches.", JsonObjectSchema.builder().build(), ToolEffect.EXTERNAL,
        ) { ToolResult(ToolStatus.SUCCEEDED, "") }
        val local = tool("write", ToolEffect.LOCAL) { ToolResult(ToolStatus.SUCCEEDED, "") }
        // tool() sets the title to the name, and such a title is left out of the listing, while
        // fetch's distinct title is kept.
        val tools = McpServer("t", "T", "1", { listOf(echo, titled, local) })
            .post(message("tools/list")).body!!.at("/result/tools")

        assertEquals("echo", tools[0].get("name").asString())
        assertFalse(tools[0].has("title"))
        assertEquals("The echo tool.", tools[0].get("description").asString())
        assertEquals("object", tools[0].at("/inputSchema/type").asString())
        assertEquals("string", tools[0].at("/inputSchema/properties/q/type").asString())
        assertEquals("Fetch a page", tools[1].get("title").asString())
        val hints = tools.map { it.at("/annotations/readOnlyHint").asBoolean() to it.at("/annotations/openWorldHint").asBoolean() }
        // READ_ONLY gives readOnly true and openWorld false; EXTERNAL gives false and true; LOCAL
        // gives false and false.
        assertEquals(listOf(true to false, false to true, false to false), hints)
    }

    @Test
    fun `tools call answers the tool's text, flags error statuses and passes the client's agent`() {
        val ok = server.post(message("tools/call", """{"name":"echo","arguments":{"q":"hi"}}""")).body!!
        assertEquals("hi", ok.at("/result/content/0/text").asString())
        // SUCCEEDED clears isError; FAILED below keeps its text but sets isError.
        assertFalse(ok.at("/result/isError").asBoolean())

        val failed = server.post(message("tools/call", """{"name":"failing"}""")).body!!
        assertEquals("It broke.", failed.at("/result/content/0/text").asString())
        assertTrue(failed.at("/result/isError").asBoolean())

        // Starts session s1 as claude-code, so the who call on s1 sees that client's display name.
        initialize(client = "claude-code")
        val who = server.post(message("tools/call", """{"name":"who"}"""), "s1").body!!
        assertEquals("Claude Code", who.at("/result/content/0/text").asString())
    }

    @Test
    fun `prompts are listed and rendered with given values and fallbacks`() {
        val listed = server.post(message("prompts/list")).body!!.at("/result/prompts/0")
        assertEquals("greet", listed.get("name").asString())
        // name is required in greet, and the listing says so.
        assertTrue(listed.at("/arguments/0/required").asBoolean())

        val got = server.post(message("prompts/get", """{"name":"greet","arguments":{"name":"Ada"}}""")).body!!
        // tone was not given, so {{tone|friendly}} falls back to friendly.
        assertEquals("Greet Ada in a friendly tone.", got.at("/result/messages/0/content/text").asString())
    }

    @Test
    fun `batches, notifications and unknown sessions follow the transport rules`() {
        // A batch gets an array of replies for its requests only; the notification inside it gets
        // none.
        val batch = server.post("[${message("ping", id = 1)},${message("notifications/initialized", id = null)},${message("ping", id = 2)}]")
        assertEquals(200, batch.status)
        assertEquals(listOf(1, 2), batch.body!!.map { it.get("id").asInt() })

        val quiet = server.post("[${message("notifications/initialized", id = null)}]")
        // With nothing to answer, a batch of notifications or a lone notification gets 202 and no
        // body.
        assertEquals(202 to null, quiet.status to quiet.body)
        assertEquals(202, server.post(message("notifications/initialized", id = null)).status)

        // An unknown session id is refused with 404, but initialize with one is accepted because
        // it starts a new session.
        assertEquals(404, server.post(message("ping"), "gone").status)
        assertEquals(200, server.post(message("initialize"), "gone").status)
    }
}
