package com.cybevex.nvrblinkmobile

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/** The tests' recorder: one HTTPS server on 127.0.0.1 whose dispatcher plays the recorder's API. */
object Recorder {
    const val SECRET = "JBFHX9CSUMMI2IFV"
    /**
     * Holds method plus target, meaning path and query, for each request in arrival order. It is
     * synchronized because the dispatcher adds from server threads while tests read it.
     */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * The flags are volatile because tests set them on the test thread and the dispatcher reads
     * them on server threads.
     */
    @Volatile var expired = false
    @Volatile var streamFails = false
    @Volatile var streamBreaks = false
    @Volatile var twoFactor = false
    @Volatile var clips = "[]"
    /**
     * Tokens issued by login since the last reset. Any other bearer token, or none, gets a 401.
     */
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /**
     * Created once per process, so every test and every pin sees the same certificate.
     */
    val held: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    /**
     * The server starts on the first access to server or port. Port 0 lets the system choose a
     * free port.
     */
    val server: MockWebServer by lazy {
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }
    val port: String get() = server.port.toString()

    fun reset() {
        // Clears per-test state only: the server, its port and its certificate stay as they are.
        requests.clear(); tokens.clear(); clips = "[]"
        expired = false; streamFails = false; streamBreaks = false; twoFactor = false
    }

    /**
     * Encodes a blank RGB image of the given size as JPEG, so the client decodes real frame
     * dimensions.
     */
    fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    fun mjpeg(vararg frames: ByteArray): Buffer = Buffer().apply {
        frames.forEach {
            // Each part is written as a boundary line, type and length headers, a blank line, the
            // JPEG bytes and a CRLF. Two frames therefore give two parts followed by "--frame--".
            writeUtf8("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${it.size}\r\n\r\n").write(it).writeUtf8("\r\n")
        }
        writeUtf8("--frame--\r\n")
    }

    private fun json(body: String, code: Int = 200) = MockResponse(code, headersOf("Content-Type", "application/json"), body)

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        // Logged before the token check, so rejected calls are recorded too.
        requests += "${request.method} ${request.target}"
        // The root path answers 200 without a token.
        if (path == "/") return json("{}")
        if (path == "/api/auth/login") {
            // Only the password "secret" succeeds, found by a plain text search in the JSON body.
            // Any other password gets a 401 with a message and an attempts count.
            if ("\"password\":\"secret\"" !in request.body!!.utf8()) {
                return json("""{"message":"Wrong password, 2 attempts left","attemptsRemaining":2}""", 401)
            }
            return json("""{"token":"${UUID.randomUUID().also { tokens += it.toString() }}"}""")
        }
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        // When expired is set, every call past this point gets a 401, even with a valid token.
        if (expired || token !in tokens) return json("""{"message":"Unauthorized"}""", 401)
        return when {
            path == "/api/cameras" -> json("""[{"id":1,"name":"Front Door"},{"id":2,"name":"Back Yard"}]""")
            // The content type names the same "frame" boundary that mjpeg writes. With
            // streamBreaks set, the last 20 bytes are cut off, which removes the closing boundary
            // and the end of the second frame.
            path.matches(Regex("/api/cameras/\\d+/stream")) -> if (streamFails) json("{}", 500) else
                MockResponse.Builder().addHeader("Content-Type", "multipart/x-mixed-replace; boundary=frame")
                    .body(mjpeg(jpeg(64, 48), jpeg(32, 24)).let { if (streamBreaks) Buffer().write(it.readByteString(it.size - 20)) else it }).build()
            path.endsWith("/clips") -> json(clips)
            "/recording/" in path -> json("{}")
            // Provisioning turns twoFactor on and disabling turns it off, so the status call
            // reflects the last of the two calls.
            path == "/api/auth/2fa/provision" -> json("""{"secret":"$SECRET"}""").also { twoFactor = true }
            path == "/api/auth/2fa/status" -> json("""{"enabled":$twoFactor}""")
            path == "/api/auth/2fa/disable" -> json("{}").also { twoFactor = false }
            else -> json("{}", 404)
        }
    }
}
