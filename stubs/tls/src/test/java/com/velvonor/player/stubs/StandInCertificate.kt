package com.velvonor.player.stubs

// Shared by the server stand-ins in stubs/: a key pair with a self-signed certificate that the JDK's
// keytool makes at start, and the server side TLS context that serves it.

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

internal class StandInCertificate(val alias: String, commonName: String, subjectAltName: String) {
    val password = "stand-in".toCharArray()
    val keys: KeyStore = KeyStore.getInstance("PKCS12").apply {
        val directory = Files.createTempDirectory("$alias-server")
        val file = directory.resolve("server.p12").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$commonName", "-ext", "SAN=$subjectAltName", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        file.inputStream().use { load(it, password) }
        directory.toFile().deleteRecursively()
    }

    /** The TLS context a server serves this certificate with. */
    fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
    }

    /** A trust store holding just this certificate. */
    fun trustStore(): KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry(alias, keys.getCertificate(alias)) }
}
