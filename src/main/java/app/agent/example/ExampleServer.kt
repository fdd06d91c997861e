/*
 * Runs a small MCP endpoint on the JDK's HttpServer. One read-only add tool and one greet prompt
 * go into a CapabilitySource, and McpServer turns each POSTed body into a reply. The handler then
 * copies the reply's status, session header and JSON body back onto the HTTP exchange. The
 * request's Mcp-Session-Id header is passed in, and a fresh random UUID is offered as the id for
 * any session the call creates.
 */
package app.agent.example

import app.agent.CapabilitySource
import app.agent.McpServer
import app.agent.Session
import app.agent.Tool
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument
import com.sun.net.httpserver.HttpServer
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * The example: serves [McpServer] at http://127.0.0.1:PORT/mcp, the port from the first argument
 * (8080 when none is given), with one tool and one prompt.
 */
fun main(args: Array<String>) {
    val add = Tool(
        name = "add",
        title = "Add",
        description = "Adds two numbers.",
        schema = JsonObjectSchema.builder()
            .addNumberProperty("a")
            .addNumberProperty("b")
            .required("a", "b")
            .build(),
        effect = ToolEffect.READ_ONLY,
    ) { call ->
        val sum = call.arguments.get("a").decimalValue() + call.arguments.get("b").decimalValue()
        // toPlainString keeps the sum out of exponent form; for example, a BigDecimal of 1E+3
        // prints as 1000.
        ToolResult(ToolStatus.SUCCEEDED, sum.toPlainString())
    }
    // tone is optional, and {{tone|friendly}} falls back to friendly when it is not given.
    val greet = McpPrompt(
        name = "greet",
        title = "Greeting",
        description = "Greets someone.",
        arguments = listOf(
            McpPromptArgument("name", "Who to greet", required = true),
            McpPromptArgument("tone", "How it should sound"),
        ),
        template = "Greet {{name}} in a {{tone|friendly}} tone.",
    )
    val capabilities = object : CapabilitySource {
        override fun tools() = listOf(add)
        override fun prompts() = listOf(greet)
        // Served as the instructions in the initialize result; this source ignores the session.
        override fun detail(session: Session) = "Call add to sum two numbers; get the greet prompt to greet someone."
    }
    val mcp = McpServer("example", "Example MCP server", "1.0", capabilities)

    // A non-numeric first argument throws NumberFormatException before the server starts.
    val port = args.firstOrNull()?.toInt() ?: 8080
    // Binds to loopback only; a backlog of 0 makes HttpServer use the system default.
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/mcp") { exchange ->
        exchange.use {
            val body = it.requestBody.readAllBytes().decodeToString()
            val sessionId = it.requestHeaders.getFirst("Mcp-Session-Id")
            // runBlocking holds the HttpServer thread until the reply is ready.
            val reply = runBlocking { mcp.handleBody(body, sessionId, UUID.randomUUID().toString()) }
            reply.sessionId?.let { id -> it.responseHeaders.set("Mcp-Session-Id", id) }
            // A null body means there is nothing to send, as for a notification answered with 202.
            val bytes = reply.body?.toString()?.toByteArray()
            if (bytes == null) {
                // A length of -1 tells HttpServer that no body follows.
                it.sendResponseHeaders(reply.status, -1)
            } else {
                it.responseHeaders.set("Content-Type", "application/json")
                // The length is the byte count of the UTF-8 text, which can exceed its character
                // count.
                it.sendResponseHeaders(reply.status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }
    http.start()
    println("MCP server on http://127.0.0.1:$port/mcp")
}
