/*
 * Runs a UDP DNS forwarder on port 53 that keeps one coroutine per 16-bit transaction id, each
 * parked in its slot of coroutines. The main loop parses every datagram and resumes the coroutine
 * whose slot matches the header id. A query records the client and question and goes to a random
 * upstream server. A reply from that upstream is logged and sent back to the client. All
 * coroutines must be parked before the loop starts, since resuming dereferences the slot with !!.
 */
package unnamed

import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * One slot for each possible DNS id, 0 to 65535.
 */
private val coroutines = arrayOfNulls<Continuation<ParcelDNS>>(0xFFFF + 1)
private lateinit var chDNS: DatagramChannel
private val bytedOA_DNS = "10.1.0.2 10.2.0.2".split(' ').toTypedArray()
private val bytedIDC_DNS = "10.8.8.8 10.8.8.9".split(' ').toTypedArray()
private val googleDNS = System.getProperty("dns.public", "8.8.8.8 8.8.4.4").split(' ').toTypedArray()
/**
 * Both server lists can be replaced by space-separated system properties.
 */
private val bytedDNS = System.getProperty("dns.corp")?.split(' ')?.toTypedArray() ?: (bytedOA_DNS + bytedIDC_DNS)

// Parks the caller under DNS transaction id [x] until the receive loop resumes it
private suspend fun receive(x: Int) = suspendCoroutine<ParcelDNS> { coroutines[x] = it }

fun main() {
    for (n in coroutines.indices)
        // Unconfined runs each coroutine at once up to its first receive, so every slot is filled
        // before the socket is bound.
        GlobalScope.launch(Dispatchers.Unconfined) {
            lateinit var client: InetSocketAddress
            lateinit var asked: Record
            var upstream: InetSocketAddress? = null
            val nStr = "[0x%04x]".format(n)
            while (true) try {
                val (isa, query) = receive(n)
                query.header.getCount(Section.QUESTION).let {
                    if (it != 1)
                        throw UnsupportedOperationException("QDCOUNT=$it")
                }
                val name = query.question.name.toString(true)
                val desc = name + " " + Type.string(query.question.type)
                val dst = if (query.header.getFlag(Flags.QR.toInt())) {
                    // response
                    if (isa != upstream) {
                        cLog.warn("$nStr ($desc) <- $isa # unexpected source")
                        continue
                    }
                    val fn = query.header::getCount
                    val anc = fn(Section.ANSWER)
                    val answer = "ANC: $anc; NSC: ${fn(Section.AUTHORITY)}; ARC: ${fn(Section.ADDITIONAL)}"
                    val msg = "$nStr $client($desc) <- $isa($answer)"
                    if (anc > 0) {
                        if (query.question != asked)
                            cLog.warn("$msg # ${asked.name.toString(true)}")
                        else
                            cLog.info(msg)
                    } else
                        cLog.warn(msg)
                    // Replies go back to the client saved when this id last forwarded a query.
                    client
                } else {
                    client = isa
                    asked = query.question
                    // The name prints without its final dot, so a.corp.b matches while a.corp does
                    // not.
                    val d = if (".corp." in name) bytedDNS.random() else googleDNS.random()
                    InetSocketAddress(d, 53).also { upstream = it }
                }
                try {
                    // The same socket serves clients and upstreams, so replies come back through
                    // the main loop.
                    chDNS.send(ByteBuffer.wrap(query.toWire()), dst)
                } catch (e: SocketException) {
                    cLog.warn("$nStr $client($desc): ${e.getSimpleString()}")
                }
            } catch (e: Throwable) {
                cLog.warn("exception inside coroutine", e)
            }
        }

    DatagramChannel.open(StandardProtocolFamily.INET).use { chSrv ->
        chDNS = sudo { chSrv.bind(InetSocketAddress(53)) }
        // 65536 bytes holds any UDP datagram.
        val m = ByteBuffer.allocateDirect(0xFFFF + 1)
        while (true) try {
            val isa = chSrv.receive(m.cl()) as InetSocketAddress
            val n = m.fl().slice()
            val msg = Message(n)
            // Bytes left after parsing make the datagram count as corrupt.
            if (n.hasRemaining())
                throw IOException("data corruption: $n")
            // Resuming runs the coroutine until its next receive, which refills the slot before
            // this call returns.
            coroutines[msg.header.id]!!.resume(ParcelDNS(isa, msg))
        } catch (e: Throwable) {
            cLog.warn("exception during recv", e)
        }
    }
}
