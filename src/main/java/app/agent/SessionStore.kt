/*
 * Creates sessions and keeps the ones that have an id in a concurrent map, so later requests can
 * look them up by that id. A session with a null id is returned to the caller but never stored.
 */
package app.agent

import java.util.concurrent.ConcurrentHashMap

/** The sessions, in memory, by id; safe for concurrent requests. */
class SessionStore {
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Makes a session, and keeps it when it has an id; the client's version is not kept. */
    fun create(clientName: String, clientVersion: String, id: String?, negotiatedProtocol: String): Session {
        val session = Session(id, negotiatedProtocol, clientName)
        // A session with a null id lives only for the current call, so find and contains never see
        // it.
        if (id != null) sessions[id] = session
        return session
    }

    fun find(id: String): Session? = sessions[id]

    fun contains(id: String): Boolean = sessions.containsKey(id)

    /** The session on [id], or a new one without a client name, kept as [create] keeps it. */
    fun findOrCreate(id: String?): Session =
        if (id == null) create("", "", null, ProtocolVersions.latestVersion)
        else sessions.computeIfAbsent(id) { Session(it, ProtocolVersions.latestVersion, "") }
}
