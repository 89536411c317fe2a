package com.alvimex.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.view.View
import com.alvimex.stubs.DohStub
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The tunnel device's stand-in: establish() hands the service one end of a connected UDP pair (one
 * datagram a packet, as a TUN device reads and writes them); the test keeps the other end. The address
 * calls only return the builder (the JVM lacks the Android address parser they use).
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int) = builder
    @Implementation fun addRoute(address: String, prefix: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder

    @Implementation fun establish(): ParcelFileDescriptor {
        val end = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        peer = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        end.connect(peer.localAddress)
        peer.connect(end.localAddress)
        val fd = end.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(end) as FileDescriptor
        val file = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        return object : ParcelFileDescriptor(file) {
            // Holds the channel: once it is collected, its cleaner closes fd under the service's read.
            val canal = end
            override fun getFileDescriptor() = fd
            // A one-byte datagram ends the service's blocking read, as closing a TUN device does.
            override fun close() { peer.write(ByteBuffer.wrap(byteArrayOf(0))) }
        }
    }

    companion object { lateinit var peer: DatagramChannel }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class])
class DnsVpnTest {
    private val doh = DohStub()
    private val peer get() = ShadowTunnelBuilder.peer

    @Before fun pointAtTheStub() {
        System.setProperty("alvimex.doh.url1", doh.url + "/dns-query")
        System.setProperty("alvimex.doh.url2", doh.url + "/dns-query")
    }

    @After fun stop() {
        DnsVpnService.desligar(org.robolectric.RuntimeEnvironment.getApplication())
        doh.stop()
        listOf("alvimex.doh.url1", "alvimex.doh.url2").forEach(System::clearProperty)
    }

    /** An IPv4/UDP packet from 10.0.0.2:40000 holding a DNS query for [name] (type A). */
    private fun query(name: String, id: Int, dst: Int = 1, port: Int = 53, proto: Int = 17): ByteArray {
        val dns = ByteBuffer.allocate(18 + name.length).put(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split(".").forEach { dns.put(it.length.toByte()).put(it.toByteArray()) }
        dns.put(byteArrayOf(0, 0, 1, 0, 1))
        return ByteBuffer.allocate(28 + dns.capacity()).put(0x45).put(0).putShort((28 + dns.capacity()).toShort())
            .putInt(0).put(64).put(proto.toByte()).putShort(0).put(byteArrayOf(10, 0, 0, 2)).put(byteArrayOf(10, 0, 0, dst.toByte()))
            .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + dns.capacity()).toShort()).putShort(0)
            .put(dns.array()).array()
    }

    private fun ask(packet: ByteArray, waitMs: Int = 15_000): ByteArray? {
        peer.socket().soTimeout = waitMs
        peer.write(ByteBuffer.wrap(packet))
        val reply = DatagramPacket(ByteArray(1500), 1500)
        return try { peer.socket().receive(reply); reply.data.copyOf(reply.length) } catch (e: SocketTimeoutException) { null }
    }

    private fun u16(p: ByteArray, i: Int) = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)

    private fun startVpn(): MainActivity {
        val main = launch<MainActivity>().get()
        main.findViewById<View>(R.id.btn_vpn).performClick()
        Robolectric.buildService(DnsVpnService::class.java, shadowOf(main).nextStartedService).create().startCommand(0, 1)
        waitFor("the tunnel") { DnsVpnService.ativo }
        return main
    }

    @Test fun theVpnToggleAnswersADnsQueryThroughTheTunnelOverDoh() {
        val main = startVpn()
        val reply = ask(query("canais.example", 0x1234))!!
        assertEquals(0x45, reply[0].toInt())
        assertEquals(reply.size, u16(reply, 2))
        assertEquals(17, reply[9].toInt())
        assertEquals(0xFFFF, (0 until 20 step 2).sumOf { u16(reply, it) }.let { (it and 0xFFFF) + (it shr 16) })
        assertArrayEquals(byteArrayOf(10, 0, 0, 1, 10, 0, 0, 2), reply.copyOfRange(12, 20))
        assertEquals(53, u16(reply, 20))
        assertEquals(40000, u16(reply, 22))
        assertEquals(reply.size - 20, u16(reply, 24))
        assertEquals(0x1234, u16(reply, 28))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 20), reply.copyOfRange(reply.size - 4, reply.size))

        main.findViewById<View>(R.id.btn_vpn).performClick()
        assertFalse(DnsVpnService.ativo)
        assertEquals(null, ask(query("canais.example", 0x1235), 1000))
    }

    @Test fun cacheNxdomainFiltersAndTheSecondEndpoint() {
        startVpn()
        ask(query("iptv.example", 1))!!
        // The same question with another ID comes from the cache, with that ID.
        assertEquals(7, u16(ask(query("iptv.example", 7))!!, 28))
        assertEquals(1, doh.pedidos.size)

        // NXDOMAIN is not cached.
        repeat(2) { assertEquals(3, ask(query("nada.example", 2))!![31].toInt() and 0x0F) }
        assertEquals(3, doh.pedidos.size)

        // Another address, another port or another protocol gets no reply.
        assertEquals(null, ask(query("canais.example", 3, dst = 9), 1000))
        assertEquals(null, ask(query("canais.example", 3, port = 5353), 1000))
        assertEquals(null, ask(query("canais.example", 3, proto = 6), 1000))
        assertEquals(3, doh.pedidos.size)

        // When the first endpoint fails, the second answers.
        System.setProperty("alvimex.doh.url1", doh.url + "/fora")
        assertEquals(4, u16(ask(query("canais.example", 4))!!, 28))
        assertEquals(listOf("/fora", "/dns-query"), doh.pedidos.drop(3).map { it.path })
    }
}
