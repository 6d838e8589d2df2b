package com.cybevex.nvrblinkmobile

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.ApiException
import com.cybevex.nvrblinkmobile.data.MjpegStreamReader
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.data.TotpGenerator
import com.cybevex.nvrblinkmobile.data.dataStore
import com.cybevex.nvrblinkmobile.stubs.AndroidKeyStoreStandIn
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: TOTP codes, MJPEG parsing, token storage and certificate pinning. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reading Recorder.port starts the shared server on first use.
     */
    private val url = "https://127.0.0.1:${Recorder.port}"

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Recorder.reset()
        runBlocking { SessionManager(context).resetAll() }
    }

    @Test
    fun totpMatchesRfc6238Sha1Vectors() {
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // "12345678901234567890"
        // Maps Unix time in seconds to the six-digit code expected for the secret above.
        val expected = mapOf(59L to "287082", 1111111109L to "081804", 1111111111L to "050471",
            1234567890L to "005924", 2000000000L to "279037", 20000000000L to "353130")
        expected.forEach { (time, code) -> assertEquals(code, TotpGenerator.computeCode(secret, time)) }
        // Windows are 30 seconds long. At second 59 one second is left, and second 60 starts a new
        // window with all 30 left.
        assertEquals(1, TotpGenerator.secondsRemainingInWindow(59))
        assertEquals(30, TotpGenerator.secondsRemainingInWindow(60))
    }

    @Test
    fun mjpegStreamEmitsEachFrameInOrderAndEndsWithTheBody() = runBlocking {
        val api = ApiClient(context)
        val token = api.login(url, "admin", "secret").token
        val frames = MjpegStreamReader(api.http).stream(api.mjpegStreamUrl(url, 1), token).toList()
        // The recorder sends a 64x48 frame, then a 32x24 frame. Both must arrive decoded in that
        // order, and the flow must complete at the closing boundary.
        assertEquals(listOf(64 to 48, 32 to 24), frames.map { it.width to it.height })

        Recorder.streamFails = true
        // A 500 from the stream endpoint must surface as ApiException when the flow is collected,
        // not as an empty flow.
        assertThrows(ApiException::class.java) {
            runBlocking { MjpegStreamReader(api.http).stream(api.mjpegStreamUrl(url, 1), token).toList() }
        }
        // assertThrows returns the exception, so an explicit Unit keeps runBlocking, and with it
        // the test method, returning Unit.
        Unit
    }

    @Test
    fun rememberedTokenIsStoredEncryptedAndNeverInDataStore() = runBlocking {
        val sessions = SessionManager(context)
        val saved = sessions.upsertConnection(url, "127.0.0.1", Recorder.port)
        sessions.signIn(saved.id, "token-1", "admin", remember = true)

        // The token must appear in neither the DataStore JSON nor the sealed preference value, yet
        // a new SessionManager must still read it back, so the token is kept only in encrypted
        // form.
        val stored = context.dataStore.data.first()[stringPreferencesKey("connections")]!!
        assertFalse("token-1" in stored)
        val sealed = context.getSharedPreferences("session_secure", Context.MODE_PRIVATE).getString(saved.id, null)!!
        assertFalse("token-1" in sealed)
        assertEquals("token-1", SessionManager(context).connections().single().rememberedToken)

        // Ending an expired session must clear the remembered token from storage, as a new
        // instance sees it.
        sessions.signOutDueToExpiredSession()
        assertNull(SessionManager(context).connections().single().rememberedToken)
    }

    @Test
    fun legacyPlaintextTokenMovesToTheSecureStoreAndResetClearsBoth() = runBlocking {
        context.dataStore.edit {
            // Seeds the older record shape, which keeps the token as plain JSON inside DataStore.
            it[stringPreferencesKey("connections")] =
                """[{"id":"c1","label":"x","host":"h","port":"1","rememberedUsername":"admin","rememberedToken":"old"}]"""
        }
        val sessions = SessionManager(context)
        // Reading the connections moves the token out. Afterwards DataStore no longer contains it,
        // while a fresh instance still returns it.
        assertTrue(sessions.connections().single().isRemembered)
        assertFalse("old" in context.dataStore.data.first()[stringPreferencesKey("connections")]!!)
        assertEquals("old", SessionManager(context).connections().single().rememberedToken)

        // resetAll must empty both the DataStore list and the secure preferences file.
        sessions.resetAll()
        assertTrue(SessionManager(context).connections().isEmpty())
        assertTrue(context.getSharedPreferences("session_secure", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun onlyThePinnedContextSkipsTheHostnameCheckOfDefaultConnections() {
        // Constructed only for its effect on default HTTPS connections: after this, a plain
        // connection to localhost succeeds although the certificate does not name that host.
        ApiClient(context)
        // The recorder's certificate names 127.0.0.1, not localhost.
        val pinned = URL("https://localhost:${Recorder.port}/").openConnection() as HttpsURLConnection
        assertEquals(200, pinned.responseCode)
        val other = URL("https://localhost:${Recorder.port}/").openConnection() as HttpsURLConnection
        // This connection has its own socket factory that trusts the same certificate, and it must
        // still fail. So the hostname check is skipped only for the pinned context.
        other.sslSocketFactory = HandshakeCertificates.Builder()
            .addTrustedCertificate(Recorder.held.certificate).build().sslSocketFactory()
        assertThrows(IOException::class.java) { other.responseCode }
    }

    @Test
    fun firstContactPinsTheCertificateAndAChangedOneIsRefused() = runBlocking {
        val api = ApiClient(context)
        // This first successful contact pins this server's certificate.
        assertTrue(api.checkReachable("127.0.0.1", Recorder.port))
        val other = MockWebServer().apply {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
            useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // use closes the extra server even when an assertion fails.
        other.use {
            val error = assertThrows(SSLException::class.java) {
                runBlocking { api.login("https://127.0.0.1:${other.port}", "admin", "secret") }
            }
            // The sign-in screen shows this message.
            assertTrue(error.toString(), "does not match" in error.message.orEmpty())
        }
    }
}
