// Stands in for the public certificates of cloud services whose clients fix the https/wss scheme:
// a local certificate authority that the test JVM trusts (its default trust store is pointed at
// it), and a server certificate for 127.0.0.1 and localhost that stand-in servers serve with.
package io.flutter.host

import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore

object LocalTls {
    private val certificates: HandshakeCertificates by lazy {
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Local stand-in CA").build()
        val server = HeldCertificate.Builder().commonName("localhost")
            .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").signedBy(root).build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("local-stand-in-ca", root.certificate)
        val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HandshakeCertificates.Builder().heldCertificate(server, root.certificate).build()
    }

    /** Makes [server] speak TLS with the local certificate. */
    fun serve(server: MockWebServer) = server.useHttps(certificates.sslSocketFactory(), false)
}
