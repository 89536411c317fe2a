// Replacement for the DNS-over-HTTPS resolvers that DnsVpnService asks (1.1.1.1 / 1.0.0.1), started
// inside the JVM by the tests on 127.0.0.1: POST /dns-query with an application/dns-message body gives
// a DNS wire-format answer (same ID, the question echoed, one A record) for the names in its table, and
// NXDOMAIN for any other name. Every request is kept (StubServer.pedidos), so tests can count them.
package com.alvimex.stubs

import java.io.ByteArrayOutputStream

class DohStub : StubServer() {
    private val tabela = mapOf(
        "iptv.example" to byteArrayOf(192.toByte(), 0, 2, 10),
        "canais.example" to byteArrayOf(192.toByte(), 0, 2, 20)
    )

    override fun responder(path: String, q: Map<String, String>, body: ByteArray): Resposta {
        if (path != "/dns-query") return texto(404, "caminho desconhecido")
        // The question: length-prefixed labels up to a zero byte, then QTYPE and QCLASS.
        var i = 12
        val labels = mutableListOf<String>()
        while (body[i].toInt() != 0) {
            val n = body[i].toInt() and 0xFF
            labels += String(body, i + 1, n)
            i += n + 1
        }
        val fimPergunta = i + 5
        val tipoA = body[i + 1].toInt() == 0 && body[i + 2].toInt() == 1
        val ip = tabela[labels.joinToString(".").lowercase()]
        val resposta = ByteArrayOutputStream().apply {
            write(body, 0, 2)
            // QR, RD and RA set; RCODE 3 (NXDOMAIN) for an unknown name.
            write(0x81); write(if (ip != null) 0x80 else 0x83)
            write(byteArrayOf(0, 1, 0, if (ip != null && tipoA) 1 else 0, 0, 0, 0, 0))
            write(body, 12, fimPergunta - 12)
            if (ip != null && tipoA) {
                // Name by pointer to the question, type A, class IN, TTL 300, 4 bytes of address.
                write(byteArrayOf(0xC0.toByte(), 0x0C, 0, 1, 0, 1, 0, 0, 1, 0x2C, 0, 4))
                write(ip)
            }
        }
        return Resposta(200, "application/dns-message", resposta.toByteArray())
    }
}
