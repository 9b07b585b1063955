/*
 * Describes the heartbeat endpoint as a Retrofit interface and builds a client for it. create
 * wires up OkHttp, optional logging and a Gson converter. The converter sends HeartbeatRequest as
 * a JSON body and parses the reply into HeartbeatResponse.
 */
package app.synotia.tv.data

import app.synotia.tv.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface HeartbeatApi {

    /**
     * Returns the raw Response, so non-2xx statuses reach the caller instead of being thrown.
     */
    @POST("deviceHeartbeat")
    suspend fun sendHeartbeat(@Body request: HeartbeatRequest): Response<HeartbeatResponse>

    companion object {
        fun create(): HeartbeatApi {
            val clientBuilder = OkHttpClient.Builder()
            if (BuildConfig.DEBUG) {
                val logging = HttpLoggingInterceptor()
                // The BODY level logs headers and full JSON bodies, including device and tenant
                // ids.
                logging.level = HttpLoggingInterceptor.Level.BODY
                clientBuilder.addInterceptor(logging)
            }

            // The system property synotia.functionsBaseUrl points it at another server, such as
            // one on this machine in tests.
            val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("synotia.functionsBaseUrl", FUNCTIONS_BASE_URL))
                .client(clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            return retrofit.create(HeartbeatApi::class.java)
        }
    }
}
