/*
 * Heartbeat reply; displayConfig is null when the server sends none.
 */
package app.synotia.tv.data

data class HeartbeatResponse(
    val displayConfig: DisplayConfig? = null
)
