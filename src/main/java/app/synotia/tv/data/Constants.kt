/*
 * Holds the default base URL that HeartbeatApi builds its requests on.
 */
package app.synotia.tv.data

const val FUNCTIONS_BASE_URL = "https://functions.example/"
