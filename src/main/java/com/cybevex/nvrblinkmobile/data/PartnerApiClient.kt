package com.cybevex.nvrblinkmobile.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp + kotlinx-serialization client for the partner (mobile) API.
 */
class PartnerApiClient {

    /**
     * Extra fields from the server are ignored, but a missing required field still makes decoding
     * throw a SerializationException.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * These timeouts apply to each call, so a single poll can block for up to 10 s to connect plus
     * 20 s per read, on top of the poll interval.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Signs in with email + password and returns the login response. Runs on
     * [Dispatchers.IO].
     *
     * @throws PartnerApiException on a non-2xx response (e.g. wrong credentials).
     * @throws java.io.IOException on network failure.
     */
    suspend fun login(email: String, password: String): PartnerLoginResponse =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(PartnerLoginRequest(email, password))
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$BASE_URL/partner/auth/login")
                .post(body)
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) {
                    // The message is the same for every non-2xx status; only code tells them
                    // apart.
                    throw PartnerApiException(
                        response.code,
                        "Sign-in failed — check your email and password."
                    )
                }
                json.decodeFromString<PartnerLoginResponse>(text)
            }
        }

    /**
     * Changes the signed-in user's password. Runs on [Dispatchers.IO].
     *
     * @throws PartnerApiException on a non-2xx response.
     */
    suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) {
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(ChangePasswordRequest(currentPassword, newPassword))
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$BASE_URL/partner/auth/change-password")
                .header("Authorization", "Bearer $accessToken")
                .post(body)
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw PartnerApiException(
                        response.code,
                        "Could not change password — check your current password."
                    )
                }
            }
        }
    }

    /**
     * Lists the sites linked to the signed-in account. The bearer token is in the
     * `Authorization` header only and is never logged or embedded in a URL. Runs
     * on [Dispatchers.IO].
     *
     * @throws PartnerApiException on a non-2xx response.
     * @throws java.io.IOException on network failure.
     */
    suspend fun listSites(accessToken: String): List<SiteDto> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/partner/sites")
            .header("Authorization", "Bearer $accessToken")
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                throw PartnerApiException(response.code, "Could not load sites.")
            }
            // Only the items list is returned, and any other fields of the response are dropped.
            json.decodeFromString<SiteListResponse>(text).items
        }
    }

    /**
     * Initiates a connect to a site and waits until the site has granted access
     * or refused it: POST `/partner/sites/{id}/connect` yields a request id, then
     * the client polls `/partner/sites/{id}/connect-status` every
     * [CONNECT_POLL_INTERVAL_MS] until the state is `ready`, or `failed` /
     * `expired`, or [CONNECT_POLL_TIMEOUT_MS] elapses. Runs on [Dispatchers.IO].
     *
     * @return the [ConnectStatusResponse] once `status == "ready"`.
     * @throws PartnerApiException when the site refuses/expires the grant, the
     * initial request fails, or the wait times out.
     * @throws java.io.IOException on network failure.
     */
    suspend fun connectToSite(accessToken: String, siteId: String): ConnectStatusResponse =
        withContext(Dispatchers.IO) {
            val requestId = requestConnect(accessToken, siteId)
            val deadline = System.currentTimeMillis() + CONNECT_POLL_TIMEOUT_MS
            var ready: ConnectStatusResponse? = null
            // Any status other than "ready", "failed" or "expired", including an unrecognised one,
            // counts as still pending and keeps polling until the deadline.
            while (ready == null) {
                val status = getConnectStatus(accessToken, siteId, requestId)
                when (status.status) {
                    "ready" -> ready = status
                    "failed" -> throw PartnerApiException(
                        0, "This site could not grant access. It may be offline."
                    )
                    "expired" -> throw PartnerApiException(
                        0, "The connection request expired. Try again."
                    )
                    else -> {
                        // The deadline is checked only after a pending poll and before the sleep,
                        // so the last poll can land up to one interval plus request time past 120
                        // s. At 3000 ms per interval, that is about 40 polls.
                        if (System.currentTimeMillis() >= deadline) {
                            throw PartnerApiException(
                                0, "Timed out waiting for the site to respond. Try again."
                            )
                        }
                        delay(CONNECT_POLL_INTERVAL_MS)
                    }
                }
            }
            // The loop exits only with ready set, so this is always a ready status; every other
            // outcome leaves by throwing.
            ready
        }

    /** POST the connect request and return its `request_id`. */
    private suspend fun requestConnect(accessToken: String, siteId: String): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$BASE_URL/partner/sites/$siteId/connect")
                .header("Authorization", "Bearer $accessToken")
                .post("".toRequestBody(null))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) {
                    throw PartnerApiException(response.code, "Could not start connecting to this site.")
                }
                json.decodeFromString<ConnectRequestResponse>(text).requestId
            }
        }

    /** GET a single connect-status poll for [requestId]. */
    private suspend fun getConnectStatus(
        accessToken: String,
        siteId: String,
        requestId: String
    ): ConnectStatusResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/partner/sites/$siteId/connect-status?request_id=$requestId")
            .header("Authorization", "Bearer $accessToken")
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                throw PartnerApiException(response.code, "Could not check connection status.")
            }
            json.decodeFromString<ConnectStatusResponse>(text)
        }
    }

    companion object {
        private const val BASE_URL = "https://api.vendor.example"

        /** Poll cadence while waiting for the site to grant access. */
        private const val CONNECT_POLL_INTERVAL_MS = 3000L

        /** Total wait for the site to acknowledge the grant (~2 min). */
        private const val CONNECT_POLL_TIMEOUT_MS = 120_000L
    }
}
