/*
 * JSON body of each heartbeat POST; every field is required and non-null.
 */
package app.synotia.tv.data

data class HeartbeatRequest(
    val deviceId: String,
    val tenantId: String,
    val appVersion: String,
    val androidVersion: String,
    val deviceModel: String,
    val screenState: String,
    val connectivity: String,
    val ipAddress: String
)
