/*
 * Picks the protocol version to answer with, echoing a supported client version and otherwise the
 * newest.
 */
package app.agent

object ProtocolVersions {
    private val SUPPORTED_VERSIONS = listOf("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05")

    /**
     * This relies on the list being ordered newest first.
     */
    val latestVersion: String = SUPPORTED_VERSIONS.first()

    fun negotiateVersion(clientVersion: String?): String {
        if (clientVersion == null) return latestVersion
        return if (SUPPORTED_VERSIONS.contains(clientVersion)) {
            clientVersion
        } else {
            latestVersion
        }
    }
}
