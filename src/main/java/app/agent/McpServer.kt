package app.agent

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolStatus
import com.altatix.mcp.McpExchange
import dev.langchain4j.internal.JsonSchemaElementJsonUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The Model Context Protocol as JSON-RPC over a request body.
 *
 * Given a body and the session id it came with, it returns a status and a
 * body; the transport lives elsewhere.
 *
 * Notifications are answered with 202 and an empty body. A session is
 * created on `initialize`; a session id that is given but unknown is a 404.
 *
 * @param serverName `serverInfo.name`.
 * @param serverTitle `serverInfo.title`.
 * @param serverVersion `serverInfo.version`.
 */
class McpServer(
    private val serverName: String,
    private val serverTitle: String,
    private val serverVersion: String,
    private val registry: CapabilitySource,
    private val sessions: SessionStore = SessionStore(),
    private val timeoutMs: Long = 120_000L,
) {
    private val json = JsonMapper.builder().build()
    private val requestCounter = AtomicLong()

    /**
     * One HTTP request. The body: one message, or an array of them. A `null`
     * [McpExchange.body] in the reply means the 202.
     *
     * `Mcp-Session-Id` is looked up once, up front: present and unknown is a
     * 404, unless the body carries an `initialize`. An `initialize` creates
     * the session that every message after it shares.
     * [McpExchange.sessionId] carries the id of a session created here.
     */
    suspend fun handleBody(body: String, sessionId: String?, newSessionId: String?): McpExchange {
        // Both a parse failure and a missing node (as from an empty body) end up as the -32700
        // reply.
        val parsed = try {
            json.readTree(body)?.takeUnless { it.isMissingNode }
        } catch (e: Exception) {
            null
        }
            ?: return McpExchange(
                status = 400,
                body = errorResponse(null, -32700, "The body is not JSON."),
            )

        // The session lookup is skipped for any body that carries an `initialize`, so a stale id
        // sent alongside a fresh `initialize` is not a 404; a missing id also leaves this null.
        var session: Session? =
            if (!isInitialize(parsed) && sessionId != null) {
                sessions.find(sessionId) ?: return McpExchange(
                    status = 404,
                    body = errorResponse(
                        null, -32001,
                        "There is no session $sessionId: initialize again.",
                    ),
                )
            } else
                null

        var outSession: String? = null

        // A session created by an `initialize` replaces `session` here, so every later message in
        // the same batch runs on it. Messages before the `initialize` in the batch still see the
        // earlier value.
        suspend fun resolve(message: JsonNode): ObjectNode? {
            val (response, created) = dispatch(message, session, newSessionId)
            if (created != null) {
                session = created
                outSession = created.id
            }
            return response
        }

        if (parsed.isArray) {
            // An empty array is rejected outright; it is not answered as a batch with nothing
            // owed.
            if (parsed.isEmpty) return McpExchange(
                status = 400,
                body = errorResponse(null, -32600, "An empty batch."),
            )
            val responses = json.createArrayNode()
            for (message in parsed) resolve(message)?.let(responses::add)
            // A batch of only notifications and responses owes nothing, so it gets the 202.
            return if (responses.isEmpty) McpExchange(status = 202, body = null, sessionId = outSession)
            else McpExchange(status = 200, body = responses, sessionId = outSession)
        }

        val response = resolve(parsed)
        return if (response == null) McpExchange(status = 202, body = null, sessionId = outSession)
        else McpExchange(status = 200, body = response, sessionId = outSession)
    }

    /** Whether there is a session on this id. */
    fun hasSession(id: String): Boolean = sessions.contains(id)

    /**
     * One message. The reply, or `null` when none is owed: notifications,
     * and a response to a request of our own.
     */
    private suspend fun dispatch(
        message: JsonNode,
        session: Session?,
        newSessionId: String?,
    ): Pair<ObjectNode?, Session?> {
        val id = message.get("id")
        val method = message.get("method")?.takeIf { it.isString }?.asString()

        // Anything that is not an object with `"jsonrpc": "2.0"` and a string method is filtered
        // out here, before the notification check. So a malformed message without an id still gets
        // an error, with a null id.
        if (!message.isObject || message.get("jsonrpc")?.asString() != "2.0" || method == null) {
            // A response (an "id" with a result or an error, and no method)
            // needs no answer.
            return if (message.isObject && id != null && method == null &&
                (message.has("result") || message.has("error"))
            ) {
                null to null
            } else {
                errorResponse(id, -32600, "Not a JSON-RPC 2.0 request.") to null
            }
        }
        // Both an absent id and an explicit `"id": null` count as a notification.
        if (id == null || id.isNull) {
            // A notification: nothing is owed.
            return null to null
        }
        val params = message.get("params")?.takeIf { it.isObject }

        // `initialize` is the only method that hands back a session as the second half of the
        // pair.
        if (method == "initialize") {
            val created = buildSession(params, newSessionId)
            return resultResponse(id, initializeResult(created)) to created
        }

        // Without a looked-up or newly created session, the store's findOrCreate is used with
        // newSessionId; that id is not put in outSession.
        val current = session ?: sessions.findOrCreate(newSessionId)
        val result = when (method) {
            "ping" -> resultResponse(id, json.createObjectNode())
            "tools/list" -> resultResponse(id, toolsList())
            "tools/call" -> resultResponse(id, callTool(params, current))
            "prompts/list" -> resultResponse(id, promptsList())
            "prompts/get" -> getPrompt(id, params)
            else -> errorResponse(id, -32601, "This server does not answer $method.")
        }
        return result to null
    }

    private fun buildSession(params: JsonNode?, newSessionId: String?) =
        sessions.create(
            clientName = params?.get("clientInfo")?.get("name")?.takeIf { it.isString }?.asString().orEmpty(),
            clientVersion = params?.get("clientInfo")?.get("version")?.takeIf { it.isString }?.asString().orEmpty(),
            id = newSessionId?.takeIf { it.isNotBlank() },
            // The protocol version is negotiated from the one the client asks for.
            negotiatedProtocol = ProtocolVersions.negotiateVersion(
                params?.get("protocolVersion")?.takeIf { it.isString }?.asString(),
            ),
        )

    private fun initializeResult(session: Session): ObjectNode = json.createObjectNode().apply {
        // The version negotiated when the session was built.
        put("protocolVersion", session.protocol)
        putObject("capabilities").apply {
            putObject("tools").put("listChanged", false)
            // Omitted when there are no prompts.
            if (registry.prompts().isNotEmpty()) putObject("prompts").put("listChanged", false)
        }
        putObject("serverInfo").apply {
            put("name", serverName)
            put("title", serverTitle)
            put("version", serverVersion)
        }
        // `instructions` appears only when the registry gives a detail for this session.
        registry.detail(session)?.let { put("instructions", it) }
    }

    private fun toolsList(): ObjectNode = json.createObjectNode().apply {
        val tools = putArray("tools")
        for (tool in registry.tools()) tools.add(toolDescriptor(tool))
    }

    private fun toolDescriptor(tool: Tool): ObjectNode = json.createObjectNode().apply {
        put("name", tool.name)
        // The title is left out when it only repeats the name.
        if (tool.title != tool.name) put("title", tool.title)
        put("description", tool.description)
        set("inputSchema", inputSchema(tool))
        putObject("annotations").apply {
            // A tool whose effect acts is never marked read-only; only EXTERNAL is marked
            // open-world.
            put("readOnlyHint", !tool.effect.acts)
            put("openWorldHint", tool.effect == ToolEffect.EXTERNAL)
        }
    }

    /**
     * The tool's schema as an inputSchema node; the `type` is ensured.
     */
    private fun inputSchema(tool: Tool): ObjectNode {
        val node = json.valueToTree<JsonNode>(JsonSchemaElementJsonUtils.toMap(tool.schema)) as? ObjectNode
            ?: json.createObjectNode()
        // A schema without a `type`, or one that is not an object, is given `"type": "object"`.
        if (!node.has("type")) node.put("type", "object")
        return node
    }

    /**
     * Runs a tool under its timeout and answers.
     *
     * Every outcome, a refusal, a timeout or a failure, becomes a tool
     * result; only cancellation is passed on.
     */
    private suspend fun callTool(params: JsonNode?, session: Session): ObjectNode {
        val name = params?.get("name")?.takeIf { it.isString }?.asString()
            ?: return errorResult("A tools/call names no tool. Name one of: ${registry.tools().joinToString { it.name }}.")
        val tool = registry.tools().firstOrNull { it.name == name }
            ?: return errorResult(
                "There is no tool named $name. Use one of: ${registry.tools().joinToString { it.name }}.",
            )

        val arguments = params.get("arguments")
        if (arguments != null && !arguments.isNull && !arguments.isObject) {
            return errorResult("The arguments of $name must be a JSON object.")
        }

        // The registry may refuse the call for this session; its text is the reply.
        val label = registry.label(session)
        // A refusal is answered before incrementHitCount, so refused calls are not counted.
        if (label != null) return errorResult(label)

        session.incrementHitCount()

        // Without a client-given toolUseId the id is generated, such as "mcp-abc-7", or
        // "mcp-anonymous-3" when the session has no id. The counter is shared across all sessions.
        val id = params.get("_meta")?.get("claudecode/toolUseId")?.takeIf { it.isString }?.asString()
            ?: "mcp-${session.id ?: "anonymous"}-${requestCounter.incrementAndGet()}"

        // A tool's own timeout, when set, overrides the server-wide one.
        val effectiveTimeout = tool.timeoutMillis ?: timeoutMs
        return try {
            val result = withTimeout(effectiveTimeout) {
                withContext(AgentContext(session.clientName)) {
                    tool.execute(
                        ToolCall(
                            id = id,
                            name = name,
                            arguments = arguments?.takeIf { it.isObject } ?: json.createObjectNode(),
                        ),
                    )
                }
            }
            // REFUSED, FAILED and UNKNOWN statuses are reported with isError set; the text is
            // passed through either way.
            textResult(result.text, isError = result.status in ERROR_STATUSES)
        } catch (e: ToolRefusedException) {
            errorResult("Refused: ${e.message}")
        } catch (e: TimeoutCancellationException) {
            // Integer division: a 1500 ms timeout reads as "1 s".
            errorResult(
                "$name took longer than ${effectiveTimeout / 1000} s and was stopped. " +
                    "Ask for less: a narrower query or a smaller range.",
            )
        } catch (e: CancellationException) {
            // Cancellation is passed on, not answered.
            throw e
        } catch (e: Exception) {
            // Only the first line of the message is logged.
            System.err.println("MCP tool $name failed: ${e::class.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            // A tool that acts may have done its work before failing, so the caller is told to
            // check before retrying.
            errorResult(
                if (tool.effect.acts) "$name failed part-way, and may have taken effect: check before trying again."
                else "$name failed unexpectedly. Go on without it.",
            )
        }
    }

    // -- the prompts this server serves -- -----------------------------------

    private fun promptsList(): ObjectNode = json.createObjectNode().apply {
        val prompts = putArray("prompts")
        for (prompt in registry.prompts()) prompts.addObject().apply {
            put("name", prompt.name)
            put("title", prompt.title)
            put("description", prompt.description)
            putArray("arguments").apply {
                for (argument in prompt.arguments) addObject().apply {
                    put("name", argument.name)
                    put("description", argument.description)
                    put("required", argument.required)
                }
            }
        }
    }

    /** Renders a prompt with the given arguments. An argument it lacks is a `-32602` the caller reads. */
    private fun getPrompt(id: JsonNode, params: JsonNode?): ObjectNode {
        val name = params?.get("name")?.takeIf { it.isString }?.asString()
        val prompt = registry.prompts().firstOrNull { it.name == name }
            ?: return errorResponse(
                id, -32602,
                "There is no prompt named ${name ?: "(none)"}. Prompts: ${registry.prompts().joinToString { it.name }}.",
            )
        // Non-string argument values are passed as their JSON text: 3 becomes "3", and {"a":1}
        // becomes `{"a":1}`.
        val given = params?.get("arguments")?.takeIf { it.isObject }
            ?.properties()?.associate { (key, value) -> key to if (value.isString) value.asString() else value.toString() }
            .orEmpty()

        val text = try {
            prompt.render(given)
        } catch (e: IllegalArgumentException) {
            // render signals a missing argument with IllegalArgumentException; it becomes a -32602
            // error, not a prompt result.
            return errorResponse(id, -32602, e.message ?: "Missing an argument.")
        }

        return resultResponse(
            id,
            json.createObjectNode().apply {
                put("description", prompt.description)
                val message = putArray("messages").addObject()
                message.put("role", "user")
                message.putObject("content").put("type", "text").put("text", text)
            },
        )
    }

    private fun textResult(text: String, isError: Boolean): ObjectNode = json.createObjectNode().apply {
        putArray("content").addObject().apply {
            put("type", "text")
            put("text", text)
        }
        put("isError", isError)
    }

    private fun errorResult(text: String) = textResult(text, isError = true)

    private fun resultResponse(id: JsonNode, result: ObjectNode): ObjectNode = json.createObjectNode().apply {
        put("jsonrpc", "2.0")
        set("id", id)
        set("result", result)
    }

    private fun errorResponse(id: JsonNode?, code: Int, message: String): ObjectNode =
        json.createObjectNode().apply {
            put("jsonrpc", "2.0")
            // A JSON-RPC error must carry an id, so an unknown one is written as null.
            if (id == null) putNull("id") else set("id", id)
            putObject("error").apply {
                put("code", code)
                put("message", message)
            }
        }

    /**
     * In a batch, one `initialize` anywhere is enough.
     */
    private fun isInitialize(message: JsonNode): Boolean =
        if (message.isArray) message.any { it.get("method")?.asString() == "initialize" }
        else message.get("method")?.asString() == "initialize"

    companion object {
        private val ERROR_STATUSES = setOf(
            ToolStatus.REFUSED,
            ToolStatus.FAILED,
            ToolStatus.UNKNOWN,
        )
    }
}
