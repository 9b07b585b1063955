/*
 * Display settings from the heartbeat reply; any field the reply omits keeps its default.
 */
package app.synotia.tv.data

data class DisplayConfig(
    val screenStandbyEnabled: Boolean = false,
    val fajrTime: String? = null,
    val ishaTime: String? = null
)
