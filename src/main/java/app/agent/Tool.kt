/*
 * Pairs a tool's metadata with its suspend work. The name, title, schema, effect and optional
 * timeout describe the tool; the server reads timeoutMillis, and execute only runs the work.
 */
package app.agent

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonSchemaElement

/**
 * A tool that the server offers. Its work is given as a suspend function.
 *
 * @param schema the arguments' schema, served as `inputSchema`.
 * @param timeoutMillis this tool's own timeout; null means the server-wide one.
 */
class Tool(
    val name: String,
    val title: String,
    val description: String,
    val schema: JsonSchemaElement,
    val effect: ToolEffect,
    val timeoutMillis: Long? = null,
    private val work: suspend (ToolCall) -> ToolResult,
) {
    /**
     * Calls the work directly in the caller's coroutine, so its exceptions and any cancellation
     * reach the caller unchanged.
     */
    suspend fun execute(call: ToolCall): ToolResult = work(call)
}
