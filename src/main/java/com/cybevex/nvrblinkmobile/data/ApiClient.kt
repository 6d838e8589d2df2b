package com.cybevex.nvrblinkmobile.data

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin client over the NVR.Blink backend REST API. Returns plain models, throws
 * [ApiException] on HTTP errors, and keeps every network call off the main thread.
 *
 * The backend may present a self-signed certificate, so this client and the process-wide
 * HttpsURLConnection defaults check certificates through certificate pinning
 * (see [CertificatePinStore]).
 */
class ApiClient(context: Context) {

    /** Invoked (off the main thread) when a bearer request is rejected with 401. */
    var onUnauthorized: (() -> Unit)? = null

    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMediaType = "application/json".toMediaType()

    private val trustManager = PinningTrustManager(CertificatePinStore(context.applicationContext))

    /** SSL context backed by the pinning trust manager, also installed as the global default for non-OkHttp clients. */
    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustManager), null)
    }

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        // Only connections made through this pinning context skip the hostname check; all others
        // keep the system's verifier.
        val systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        HttpsURLConnection.setDefaultHostnameVerifier { host, session ->
            session.sessionContext === sslContext.clientSessionContext || systemVerifier.verify(host, session)
        }
    }

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // Certificates are checked by the pinning trust manager; the hostname check is
        // skipped because self-signed server certificates often don't match the host.
        .sslSocketFactory(sslContext.socketFactory, trustManager)
        .hostnameVerifier { _, _ -> true }
        .build()

    /** Throws [ApiException] for non-2xx responses, notifying [onUnauthorized] on 401. */
    private fun requireSuccessful(response: Response, message: String) {
        if (!response.isSuccessful) {
            if (response.code == 401) onUnauthorized?.invoke()
            throw ApiException(response.code, message)
        }
    }

    /** Returns true if anything answers an HTTPS GET / on host:port, whatever its status. */
    suspend fun checkReachable(host: String, port: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("https://$host:$port/").build()
            http.newCall(request).execute().use { }
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun login(baseUrl: String, username: String, password: String): LoginResponse =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(username, password))
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/auth/login")
                .post(body)
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) {
                    // Prefer the server's own error message over a generic sign-in error.
                    val message = try {
                        json.decodeFromString(LoginErrorResponse.serializer(), text).message
                    } catch (_: Exception) {
                        null
                    } ?: "Sign-in failed — check your username and password."
                    throw ApiException(response.code, message)
                }
                json.decodeFromString(LoginResponse.serializer(), text)
            }
        }

    suspend fun getCameras(baseUrl: String, token: String): List<CameraDto> =
        withContext(Dispatchers.IO) {
            val request = authorizedRequest(baseUrl, token, "/api/cameras").build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                requireSuccessful(response, "Could not load cameras.")
                json.decodeFromString(ListSerializer(CameraDto.serializer()), text)
            }
        }

    suspend fun startRecording(baseUrl: String, token: String, cameraId: Int) =
        postAction(baseUrl, token, "/api/cameras/$cameraId/recording/start")

    suspend fun stopRecording(baseUrl: String, token: String, cameraId: Int) =
        postAction(baseUrl, token, "/api/cameras/$cameraId/recording/stop")

    private suspend fun postAction(baseUrl: String, token: String, path: String) {
        withContext(Dispatchers.IO) {
            val request = authorizedRequest(baseUrl, token, path)
                .post("".toRequestBody(null))
                .build()
            http.newCall(request).execute().use { response ->
                requireSuccessful(response, "Request failed (${response.code}).")
            }
        }
    }

    /** Recordings for [cameraId] between [startIso] and [endIso]. */
    suspend fun getClips(
        baseUrl: String,
        token: String,
        cameraId: Int,
        startIso: String,
        endIso: String,
    ): List<ClipDto> = withContext(Dispatchers.IO) {
        // Percent-encode the timestamps so characters such as "+" in the offset are not
        // read as spaces in the query string.
        val encodedStart = URLEncoder.encode(startIso, "UTF-8")
        val encodedEnd = URLEncoder.encode(endIso, "UTF-8")
        val url = "${baseUrl.trimEnd('/')}/api/cameras/$cameraId/clips?start=$encodedStart&end=$encodedEnd"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            requireSuccessful(response, "Could not load recordings.")
            json.decodeFromString(ListSerializer(ClipDto.serializer()), text)
        }
    }

    /** Starts two-factor enrollment for the signed-in account. */
    suspend fun provisionTwoFactor(baseUrl: String, token: String): TwoFactorProvisionResponse =
        withContext(Dispatchers.IO) {
            val request = authorizedRequest(baseUrl, token, "/api/auth/2fa/provision")
                .post("".toRequestBody(null))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                requireSuccessful(response, "Could not enable 2FA.")
                json.decodeFromString(TwoFactorProvisionResponse.serializer(), text)
            }
        }

    /** Disables 2FA for the signed-in account. */
    suspend fun disableTwoFactor(baseUrl: String, token: String) =
        postAction(baseUrl, token, "/api/auth/2fa/disable")

    /** Whether 2FA is enabled for the signed-in account. */
    suspend fun getTwoFactorStatus(baseUrl: String, token: String): TwoFactorStatusResponse =
        withContext(Dispatchers.IO) {
            val request = authorizedRequest(baseUrl, token, "/api/auth/2fa/status").build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                requireSuccessful(response, "Could not load 2FA status.")
                json.decodeFromString(TwoFactorStatusResponse.serializer(), text)
            }
        }

    /** URL of a recording clip's stream. */
    fun clipStreamUrl(baseUrl: String, clipId: Int): String =
        "${baseUrl.trimEnd('/')}/api/clips/$clipId/stream"

    /** URL of the live stream for [cameraId]. */
    fun mjpegStreamUrl(baseUrl: String, cameraId: Int): String =
        "${baseUrl.trimEnd('/')}/api/cameras/$cameraId/stream"

    private fun authorizedRequest(baseUrl: String, token: String, path: String): Request.Builder =
        Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Authorization", "Bearer $token")
}
