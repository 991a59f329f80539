/*
 * Connects a tunnel device to a set of UDP uplinks. loopTun reads IP packets from tun, picks a
 * node per flow in selectRoute and encrypts them out through send. loopIpv4 decrypts incoming
 * datagrams, writing data packets back to tun and passing control replies to updateNodes.
 * loopBeacon sends this host's VPN address to every uplink every 0.8 s. updateNodes replaces the
 * node table whole and selectRoute reads it; the loops never return, so each needs its own thread.
 */
package unnamed

import java.net.InetSocketAddress
import java.security.Key

internal class ClientSwitch(
	val tun: BaseTunnel,
	val key: Key,
	val uplinks: Array<InetSocketAddress>,
	val tpe: java.util.concurrent.Executor?,
) : AutoCloseable {
	/**
	 * Replaced with a fresh copy by updateNodes rather than mutated, so the volatile read in
	 * selectRoute sees a complete table.
	 */
	@Volatile
	private var map:Map<Int, Node> = emptyMap()
	/**
	 * Last time the route cache was pruned; pruning runs at most once every 4 seconds.
	 */
	private var cacheTime = 0.0
	/**
	 * Maps a failing key to the uptime of its first failure; it is concurrent because send may run
	 * on tpe threads.
	 */
	private val failures = java.util.concurrent.ConcurrentHashMap<Any, Double>()
	/**
	 * Plain HashMap touched only from selectRoute, so route lookups must stay on the single
	 * loopTun thread.
	 */
	private val cache = java.util.HashMap<RouteKey, RouteValue>(1 shl 16)

	private val channel = java.nio.channels.DatagramChannel.open()
	private val nonceRandom = java.security.SecureRandom()

	fun loopBeacon() {
		val m = java.nio.ByteBuffer.allocate(4).putInt(tun.vpn.ip)
		while (true) {
			send(null, m.rew())
			sleep(.8)
		}
	}

	override fun close() = channel.use { tun.close() }

	/** Register a "success" to a given node key,
	 * and generate LOG message if it was reporting failure
	 */
	fun recover(k:Any) {
		// Only a key that was previously registered as failed produces a log line, with the time
		// it spent failing.
		val d = failures.remove(k)
		if (d != null) cLog.trace("$k back-online, failures seen ${seen(upTime() - d)}")
	}
	/** Register a "failure" to a given node key,
	 * and generate LOG message if it was NOT reported failed yet
	 */
	fun caught(k:Any, msg:Any?) {
		val n = upTime()
		// prune outdated backoffs
		failures.values.removeAll { n - it > 7200 }
		// Logs only the first failure per key, so repeated errors on one route or uplink print
		// once until recover clears them.
		failures.computeIfAbsent(k) { cLog.trace(msg); n }
	}

	private fun getIpProtocol(m:java.nio.ByteBuffer) = m[9]
	/**
	 * The header length is the low nibble of byte 0 counted in 32-bit words, so the common value 5
	 * gives a 20-byte offset; the SYN flag then sits at byte 33 and the destination port at byte
	 * 22.
	 */
	private fun getOffsetIpPayload(m:java.nio.ByteBuffer) = (m[0].toInt().and(0xF)) * 4
	private fun getDstIp(m:java.nio.ByteBuffer) = m.getInt(16)
	private fun getSrcIp(m:java.nio.ByteBuffer) = m.getInt(12)
	private fun getTcpSYN(m:java.nio.ByteBuffer) = m[13 + getOffsetIpPayload(m)].toInt().and(0x2) != 0
	private fun getDstPort(m:java.nio.ByteBuffer) = m.getShort(2 + getOffsetIpPayload(m)).toUInt()
	private fun getSrcPort(m:java.nio.ByteBuffer) = m.getShort(getOffsetIpPayload(m)).toUInt()

	private fun shuffled(ints:IntArray) = ints.toMutableList().also { it.shuffle() }

	/** This function can throw */
	fun selectRoute(m:java.nio.ByteBuffer): RouteValue {
		val now = upTime()
		if (now - cacheTime > 4.0) {
			cacheTime = now
			cache.values.removeAll { now - it.seen > 7200 }
		}
		val x = getIpProtocol(m)
		// TCP (6) and UDP (17) flows are keyed with their ports; other protocols use port 0, so
		// all such traffic between two hosts shares one cached route.
		val k = when (x.toInt()) {
			6, 17 -> RouteKey(getSrcIp(m), getSrcPort(m), getDstIp(m), getDstPort(m))
			else -> RouteKey(getSrcIp(m), 0, getDstIp(m), 0)
		}
		// A TCP SYN skips the cache, so each new connection picks a node again.
		var v:RouteValue? = if (x.toInt() == 6 && getTcpSYN(m)) null else cache[k]
		if (v != null)
			v.seen = now
		else {
			val rt = tun.rts.find { it.contains(k.dstIp) } ?: throw RouteException(k, "no route configured for $k")
			val rts = rt.rts
			if (rts != null) {
				// Shuffling spreads new flows over the candidate nodes, and the first one present
				// in the table wins.
				for (i in shuffled(rts)) {
					val node = map[i]
					if (node != null) {
						v = RouteValue(k, i, node, now)
						break
					}
				}
				if (v == null) throw RouteException(k, "no available route for $k using $rt")
			}
			else {
				// With no candidate list, the destination address itself must be a connected node.
				val node = map[k.dstIp]
				if (node != null)
					v = RouteValue(k, k.dstIp, node, now)
			}
			if (v == null) throw RouteException(k, "no internal connection for $k")
			cache[k] = v
		}
		return v
	}

	/**
	 * Placeholder shown in dump for an uplink with no edge.
	 */
	private val NA = cLog.color(Level.TRACE, "-")
	private val NOT_CONNECTED = Node(uplinks.size, uplinks.size)

	/** This function can throw */
	fun send(k: RouteValue?, m:java.nio.ByteBuffer) {
		val uplink = k?.uplink
		val nonce = ByteArray(12)
		nonceRandom.nextBytes(nonce)
		// Beacons have no route, so they use controlBytes and go to every uplink instead of one.
		val bytes = k?.bytes ?: controlBytes
		val n = encryptAesGcm(m, key, nonce, bytes)
		val range = if (uplink != null) uplink .. uplink else uplinks.indices
		for (i in range)
			try {
				channel.send(n.rew(), uplinks[i])
				// A success or failure is recorded under the flow key, or under "uplink i" for
				// beacons.
				recover(k?.k ?: "uplink $i")
			} catch (t:Throwable) {
				caught(k?.k ?: "uplink $i",
					(k?.toString(uplink) ?: "uplink $i")+": "+t.getSimpleString())
			}
	}

	/** This function can NOT throw */
	fun loopTun() {
		val m = java.nio.ByteBuffer.allocate(1 shl 16)
		// The outer loop restarts reading after any exception; route errors go through caught so
		// each flow's error is logged once.
		while (true) try {
			while (true) {
				tun.read(m.cl())
				val rt = selectRoute(m.fl())
				if (tpe != null) {
					// The packet is copied because m is reused by the next read. selectRoute only
					// uses absolute gets, so remaining() still covers the whole packet.
					val n = java.nio.ByteBuffer.allocate(m.remaining()).put(m).fl()
					tpe.execute { send(rt, n) }
				}
				else
					send(rt, m)
			}
		} catch (e:RouteException) {
			caught(e.k, e.message)
		} catch (e:Throwable) {
			cLog.warn("exception", e)
		}
	}

	private var pendingDump = true
	/** Dump the connection state of every node into the log */
	fun dump(pfx:String, now:Double=upTime()) {
		pendingDump = false
		var msg = pfx
		val ks = profiles.keys.filterIsInstance<Int>()
		val ws = IntArray(uplinks.size)
		val map = map.toSortedMap().also { m ->
			for (k in ks) m.putIfAbsent(k, NOT_CONNECTED)
		}
		val rows = ArrayList<Pair<String, Array<String>>>()
		for ((vpn, m) in map) {
			val n = profiles[vpn]?.name
			val x = cLog.color(Level.FATAL, toIp(vpn).padStart(maxVpnWidth)) + ' ' +(n ?: "").padEnd(maxNameWidth)
			val y = m.edges.mapIndexed { i, o ->
				val s = if (o != null) {
					val t = now - o.seen
					val level = if (n != null) {
						if (t > 4) Level.ERROR
						else Level.INFO
					} else Level.WARN
					cLog.color(level, seen(t))
				} else NA
				// Each column's width is the longest cell in that uplink's column, and cells are
				// right-aligned to it.
				if (s.length > ws[i])
					ws[i] = s.length
				s
			}.toTypedArray()
			rows.add(x to y)
		}
		for ((x,m) in rows) {
			for (i in m.indices)
				m[i] = m[i].padStart(ws[i])
			msg += m.joinToString("  ", "\n  $x  ")
		}
		cLog.info(msg)
	}

	/**
	 * Callers must pass an uplink index whose edge is non-null.
	 */
	private fun msg(o:Profile, n:Node, i:Int, now:Double, m:String) = ""+o.name+'('+o.vpn+"[uplink "+i+']'+n.edges[i]!!.isa+") "+m+' '+seen(now - n.edges[i]!!.seen)

	fun updateNodes(i:Int, nodes:Map<Int, Edge>, now:Double) {
		val m = java.util.HashMap(map)
		for ((k,v) in nodes)
			m.computeIfAbsent(k) { Node(i, uplinks.size) }.edges[i] = v
		this.map = m
		for ((k,v) in m) {
			val x = v.edges
			// Finds the first uplink whose edge was seen within 4 seconds; if none, best ends at
			// edges.size, which compares as worse than any uplink.
			var best = -1
			// Example: edges [stale, fresh] give best 1; if both are stale, best is 2, which ranks
			// worse than any uplink.
			while (++best < x.size) {
				val edge = x[best]
				if (edge != null && now - edge.seen <= 4) break
			}
			val o = profiles[k]
			when {
				// When the best uplink has moved to a higher index, the old connection is reported
				// lost; a lower index is reported as connected, and an unchanged index is skipped.
				best > v.uplink ->
					if (o != null) cLog.warn(msg(o, v, v.uplink, now, "lost connection"))
				best < v.uplink ->
					if (o != null) cLog.info(msg(o, v, best, now, "connected"))
				else -> continue
			}
			v.uplink = best
		}
		// An uplink that was silent for more than 4 s arms a dump, which prints on its next timely
		// reply. Because upTimes starts at negative infinity, an uplink's first reply only arms
		// it.
		if (now - upTimes[i] > 4.0) pendingDump = true
		else if (pendingDump) dump("uplink resumed", now)
		upTimes[i] = now
	}

	private val upTimes = DoubleArray(uplinks.size) { java.lang.Double.NEGATIVE_INFINITY }

	/** This function can NOT throw */
	fun loopIpv4() {
		val m = java.nio.ByteBuffer.allocate(1 shl 16)
		val aad = java.nio.ByteBuffer.allocate(4).putInt(0, tun.vpn.ip).array()
		while (true) try {
			while (true) {
				val isa = try {
					channel.receive(m.cl())
				} catch(e:Throwable) {
					caught("uplink", "uplink failure: "+e.getSimpleString())
					continue
				}
				recover("uplink")
				val vpn = m.fl().int
				// A nonzero leading address marks tunnelled data. Zero marks a control reply,
				// which is accepted only from a configured uplink address.
				if (vpn != 0) tun.write(decryptAesGcm(m.rew(), key, 12, aad))
				else {
					val i = uplinks.indexOf(isa)
					if (i >= 0) {
						val now = upTime()
						val nodes = read(decryptAesGcm(m, key, 12, controlBytes), now)
						updateNodes(i, nodes, now)
					} else cLog.warn("rogue control response from $isa")
				}
			}
		} catch (e:Throwable) { cLog.warn("exception", e) }
	}
}
