package com.cybevex.nvrblinkmobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource
import okio.ByteString.Companion.decodeHex

/**
 * Reads a `multipart/x-mixed-replace` MJPEG stream on [http] (so its certificate pinning applies)
 * and emits each JPEG part as a [Bitmap]. The flow ends when the body ends and throws when the
 * request or the connection fails.
 */
class MjpegStreamReader(private val http: OkHttpClient) {

    fun stream(url: String, token: String): Flow<Bitmap> = flow {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        val call = http.newCall(request)
        // A blocking read is not cancellable, so cancelling the collector cancels the call.
        val cancelHandle = currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw ApiException(response.code, "Stream failed (${response.code}).")
                }
                val source = response.body.source()
                while (true) {
                    val jpeg = nextPart(source) ?: break
                    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { emit(it) }
                }
            }
        } finally {
            cancelHandle.dispose()
        }
    }.flowOn(Dispatchers.IO)

    /** The next part's bytes, or null at the closing boundary or the end of the body. */
    private fun nextPart(source: BufferedSource): ByteArray? {
        // Skip blank lines up to the boundary line, then read the part's headers.
        var line: String
        do {
            line = source.readUtf8Line() ?: return null
        } while (line.isBlank())
        if (line.trim().endsWith("--")) return null
        var contentLength = -1L
        while (true) {
            val header = source.readUtf8Line() ?: return null
            if (header.isBlank()) break
            if (header.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) {
                contentLength = header.substringAfter(':').trim().toLong()
            }
        }
        if (contentLength >= 0) return source.readByteArray(contentLength)
        // Without a length the JPEG runs to its end-of-image marker.
        val end = source.indexOf(JpegEnd)
        return if (end < 0) null else source.readByteArray(end + JpegEnd.size)
    }

    private companion object {
        val JpegEnd = "ffd9".decodeHex()
    }
}
