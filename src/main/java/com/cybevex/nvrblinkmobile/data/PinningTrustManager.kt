/*
 * Pins each host to the SHA-256 fingerprint of its leaf certificate's public key, using the given
 * CertificatePinStore. The host-aware server checks get the host from the socket or engine and
 * pass it to verify. Verify hashes the key and then either stores the fingerprint for a host it
 * has not seen or compares it with the stored one. Every client-certificate check throws.
 */
package com.cybevex.nvrblinkmobile.data

import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/**
 * TOFU pinning: the first certificate seen for a host is pinned, and any mismatch after that is
 * rejected.
 *
 * Verification happens on the Socket and SSLEngine overloads, which supply the peer host. The bare
 * checkServerTrusted has no host, so that path fails closed instead.
 */
class PinningTrustManager(
    private val pinStore: CertificatePinStore,
) : X509ExtendedTrustManager() {

    /**
     * All three client-side overloads throw, so any request to check a client certificate fails.
     */
    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        socket: Socket?,
    ) {
        throw CertificateException("Client certificates are not used.")
    }

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        engine: SSLEngine?,
    ) {
        throw CertificateException("Client certificates are not used.")
    }

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
    ) {
        throw CertificateException("Client certificates are not used.")
    }

    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        socket: Socket?,
    ) {
        // The pin key is the peer's IP text when it is known. If the socket or its address is
        // null, the host is null and verify rejects the connection.
        verify(
            chain,
            socket?.inetAddress?.hostAddress ?: socket?.inetAddress?.hostName,
        )
    }

    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        engine: SSLEngine?,
    ) {
        // A null engine or peerHost reaches verify as null and is rejected there.
        verify(chain, engine?.peerHost)
    }

    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
    ) {
        throw CertificateException("No host context available for certificate pinning.")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    private fun verify(chain: Array<out X509Certificate>?, host: String?) {
        // Only the first certificate in the chain is used, and the chain is not checked against
        // any certificate authority.
        val cert = chain?.firstOrNull() ?: throw CertificateException("No certificate presented.")
        if (host == null) throw CertificateException("No host context available for certificate pinning.")
        val fingerprint = publicKeyFingerprint(cert)
        val pinned = pinStore.pinFor(host)
        // A matching fingerprint hits no branch, so the connection is accepted without writing to
        // the store.
        when {
            pinned == null -> pinStore.pin(host, fingerprint)

            pinned != fingerprint ->
                throw CertificateException(
                    "The certificate presented by $host does not match the one trusted the " +
                        "first time you connected. This could mean the server was reinstalled, " +
                        "or that the connection is being intercepted.",
                )
        }
    }

    /**
     * Only the public key is hashed, so a reissued certificate with the same key still matches.
     * The 32 digest bytes give 32 uppercase hex pairs joined by colons, 95 characters in all.
     */
    private fun publicKeyFingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(cert.publicKey.encoded)
            .joinToString(":") { "%02X".format(it) }
}
