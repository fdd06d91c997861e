/*
 * Helpers the server tests share. message builds a JSON-RPC request as text, and post runs
 * handleBody blocking, with s1 as the id for any new session. tool builds a Tool whose schema has
 * a single string property.
 */
package app.agent

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.mcp.McpExchange
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking

/** A request message; leave [id] null for a notification. */
fun message(method: String, params: String = "{}", id: Int? = 1): String =
    """{"jsonrpc":"2.0",${if (id == null) "" else "\"id\":$id,"}"method":"$method","params":$params}"""

/** Posts [body] as the transport would, with "s1" for a session it creates. */
fun McpServer.post(body: String, sessionId: String? = null): McpExchange =
    runBlocking { handleBody(body, sessionId, "s1") }

/**
 * The title defaults to the name and the description to "The name tool."; every schema has the
 * single string property q.
 */
fun tool(
    name: String,
    effect: ToolEffect = ToolEffect.READ_ONLY,
    timeoutMillis: Long? = null,
    work: suspend (ToolCall) -> ToolResult,
) = Tool(
    name, name, "The $name tool.", JsonObjectSchema.builder().addStringProperty("q").build(),
    effect, timeoutMillis, work,
)
