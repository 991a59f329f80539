/*
 * Records timed trace events from the GC, from Truffle root calls and from callers of commitEvent
 * into a buffer per thread, and a daemon thread periodically writes them to hourly log files as
 * Zstd-compressed chunks. Producers only touch their own thread's ThreadEventBuffer in map. The
 * writer thread drains every buffer each cycle, serialises entries with strings replaced by short
 * indices, writes any new names as a NAMES chunk, then compresses the TRACES chunk on a worker
 * pool. Each cycle waits for all its writes before the next one starts or the file rotates.
 */
package unnamed

import com.github.luben.zstd.Zstd
import com.oracle.truffle.api.frame.VirtualFrame
import com.oracle.truffle.api.instrumentation.EventBinding
import com.oracle.truffle.api.instrumentation.EventContext
import com.oracle.truffle.api.instrumentation.ExecutionEventNode
import com.oracle.truffle.api.instrumentation.ExecutionEventNodeFactory
import com.oracle.truffle.api.instrumentation.SourceSectionFilter
import com.oracle.truffle.api.instrumentation.StandardTags
import com.oracle.truffle.api.instrumentation.TruffleInstrument
import java.io.IOException
import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import javax.management.Notification
import javax.management.NotificationEmitter
import javax.management.NotificationListener
import javax.management.openmbean.CompositeData
import kotlin.concurrent.thread

/**
 * Logger of high frequency traces.
 */
object CFR {
   /**
    * Random tag in every file name, so files of separate processes started in the same hour get
    * different names.
    */
   val suffix = randomString(4)

   /**
    * Registers a listener on each GC bean so every completed collection becomes a "GC" entry, with
    * its start in seconds on the upTime() clock and its duration converted from milliseconds to
    * seconds.
    */
   init {
      val m = ManagementFactory.getGarbageCollectorMXBeans()
      for (x in m) {
         (x as NotificationEmitter).addNotificationListener(
            object : NotificationListener {
               override fun handleNotification(n: Notification, handback: Any?) {
                  val info = n.userData as CompositeData
                  val gcInfo = info["gcInfo"] as CompositeData
                  var s = info["gcAction"] as String
                  // Strips the seven characters of "end of ", so "end of minor GC" is logged as
                  // "minor GC".
                  s = if (s.startsWith("end of ")) s.substring(7) else s
                  val startTime = gcInfo["startTime"] as Long
                  val duration = gcInfo["duration"] as Long
                  // GcInfo counts milliseconds since the JVM started; ts is on the upTime() clock.
                  val ts = upTime() - (ManagementFactory.getRuntimeMXBean().uptime - startTime) / 1e3
                  commitEvent(SimpleTraceEntry(s, "GC", null, ts, duration / 1e3))
               }
            },
            null,
            null
         )
      }
   }

   /**
    * Creates the calling thread's buffer (argument 4096) on first use, so each thread writes only
    * to its own buffer.
    */
   val current: ThreadEventBuffer
      get() = map.computeIfAbsent(Thread.currentThread()) { ThreadEventBuffer(1 shl 12) }

   fun commitEvent(o: SimpleTraceEntry) {
      current += o
   }

   private val bindings = ArrayList<EventBinding<*>>()

   private val map = ConcurrentHashMap<Thread, ThreadEventBuffer>()

   /**
    * Attaches one instrumentation binding for root-tagged sections and keeps it in bindings; the
    * lock makes concurrent calls append one at a time.
    */
   fun bind(env: TruffleInstrument.Env) {
      synchronized(bindings) {
         val binder = env.instrumenter

         val binding = binder.attachExecutionEventFactory(
            SourceSectionFilter.newBuilder().tagIs(StandardTags.RootTag::class.java).build(),
            object : ExecutionEventNodeFactory {
               override fun create(ec: EventContext): ExecutionEventNode {
                  // Decided once per instrumented node: internal sources count as "other", all
                  // others as "scripting".
                  val cat = ec.instrumentedSourceSection.source
                     .let { if (it.isInternal) "other" else "scripting" }
                  val name = ec.instrumentedNode.rootNode.name
                  return object : ExecutionEventNode() {
                     /**
                      * Pushes an open entry on this thread's call stack; each exit handler below
                      * pops it again, which keeps nested calls paired.
                      */
                     override fun onEnter(frame: VirtualFrame) {
                        current.stack.add(SimpleTraceEntry(name, cat))
                     }

                     override fun onReturnValue(frame: VirtualFrame, result: Any) {
                        val o = current
                        val v = pop(o.stack)
                        val dur = upTime() - v.ts
                        // Calls shorter than 1 ms are dropped, but only after the pop, so the
                        // stack stays balanced.
                        if (dur < 0.001) return
                        v.dur = dur
                        o += v
                     }

                     override fun onUnwind(frame: VirtualFrame, info: Any): Nothing {
                        TODO()
                     }

                     /**
                      * Failed calls are recorded whatever their duration, tagged with a failure
                      * argument.
                      */
                     override fun onReturnExceptional(frame: VirtualFrame, e: Throwable) {
                        val o = current
                        val entry = pop(o.stack)
                        entry.set("failure", e.getSimpleString())
                        o += entry
                     }

                     private fun pop(receiver: ArrayList<SimpleTraceEntry>): SimpleTraceEntry =
                        receiver.removeAt(receiver.lastIndex)
                  }
               }
            }
         )
         bindings += binding
      }
   }

   /**
    * Holds the error that stopped the writer thread, or the missing-directory error.
    */
   var e: Throwable? = null

   /**
    * upTime() at the start of the last completed write cycle.
    */
   var marker = upTime()

   fun newReader(): CassetteReader {
      val path = cfrName(utcTime().toLongExact())
      return CassetteReader(path, upTimeUtcOffset)
   }

   /**
    * Name is mainClassName, formatted epoch-second time, suffix and ".cfr", all inside logs.
    */
   internal fun cfrName(ins: Long): Path =
      logs.resolve("$mainClassName.${fmt.format(Instant.ofEpochSecond(ins))}.$suffix.cfr")

   private val thread = thread(isDaemon = true, name = "CFR") {
      if (!Files.exists(logs)) {
         e = IOException("$logs directory does not exist")
         return@thread
      }

      var ins = 0L
      val open = { i: Long ->
         ins = i
         Files.newByteChannel(cfrName(i), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
      }
      // Files are keyed by the hour-aligned time; CREATE_NEW makes opening fail if that file
      // already exists.
      var file = open(utcTime().alignLocalTime(3600))

      // Per-file string table: get hands out indices in first-use order starting at 0, and news
      // lists strings not yet written.
      class Names {
         val news = ArrayList<String>()
         val names = HashMap<String, Short>()
         val m = ByteBuffer.allocateDirect(1 shl 20)
         val n = ByteBuffer.allocateDirect(1 shl 19)

         fun reset() {
            names.clear()
         }

         fun get(name: String): Short = names.computeIfAbsent(name) {
            news += it; names.size.toUShortExact()
         }

         // Writes each new name as a one-byte length and its UTF-8 bytes, compressed at level 18
         // after a four-byte header.
         fun flush() {
            if (news.isEmpty()) return
            m.cl()
            for (name in news) {
               val bytes = encodeUTF8(name)
               m.put(bytes.remaining().toUByteExact()).put(bytes)
            }
            news.clear()
            val size = Zstd.compress(n.cl().apply { position(4) }, m.fl(), 18)
            // Header keeps the chunk type in the top byte and the compressed size in the low 24
            // bits.
            file.writeFully(n.putInt(0, (ChunkType.NAMES.ordinal shl 24) or size).fl())
         }
      }

      val names = Names()

      try {
         val writeName = { buf: ByteBuffer, x: String -> buf.putShort(names.get(x)) }
         val writeBytes = { buf: ByteBuffer, x: ByteArray -> buf.putShort(x.size.toUShortExact()).put(x) }

         // Four raw and four compressed buffers are reused; take blocks while all four are in use,
         // which limits chunks in flight.
         val ms = ArrayBlockingQueue<ByteBuffer>(4)
         val ns = ArrayBlockingQueue<ByteBuffer>(4)
         for (i in 1..4) {
            ms += ByteBuffer.allocateDirect(1 shl 24)
            ns += ByteBuffer.allocateDirect(1 shl 23)
         }

         // Per entry: phase byte or 0, name and category indices, three ints, thread and e
         // indices, absolute time as double, duration as float, then an argument count with key
         // index and length-prefixed bytes each.
         val writeEntries = { buf: ByteBuffer, th: Thread, objs: Array<SimpleTraceEntry> ->
            for (x in objs) {
               buf.put(x.ph?.code?.toByte() ?: 0)
               writeName(buf, x.n)
                  .let { writeName(it, x.cat) }
                  .putInt(x.a).putInt(x.r).putInt(x.w)
                  .let { writeName(it, th.name) }
                  .let { writeName(it, x.e ?: mainClassName) }
                  .putDouble(upTimeUtcOffset + x.ts)
                  .putFloat(x.dur.toFloat())
               x.args?.let { args ->
                  buf.put(args.size.toUByteExact())
                  for ((k, v) in args) {
                     writeName(buf, k)
                     writeBytes(buf, v)
                  }
               } ?: buf.put(0)
            }
         }

         val fus = ArrayList<Future<*>>()
         val tpe = newTPE(4, 4096, "CFR-Thread")

         // Runs a cycle about every 0.08 s until sleep returns false.
         while (sleep(0.08, "interruption")) {
            val now = utcTime().alignLocalTime(3600)
            // Rotation happens only after the last cycle's futures completed, so no task still
            // writes to the closed channel; indices restart because the new file has no name table
            // yet.
            if (now != ins) {
               file.use { file = open(now) }
               names.reset()
            }
            val nowUp = upTime()
            for ((th, x) in map) {
               // Read before draining, so a dead thread is removed only when its drain also
               // returned null.
               val v = th.isAlive
               x.drain()?.let {
                  val m = ms.take()
                  writeEntries(m.cl(), th, it)
                  // Names used by this chunk are written synchronously before its compression task
                  // is submitted, so they precede it in the file.
                  names.flush()
                  fus += tpe.submit(Runnable {
                     val n = ns.take()
                     val size = Zstd.compress(n.cl().apply { position(4) }, m.fl(), 18)
                     // The raw buffer goes back to the pool as soon as it is compressed, before
                     // the file write.
                     ms += m
                     file.writeFully(n.putInt(0, (ChunkType.TRACES.ordinal shl 24) or size).fl())
                     ns += n
                  })
               } ?: if (!v) map.remove(th) else null
            }
            for (fu in fus) fu.get()
            fus.clear()
            marker = nowUp
         }
      } catch (ex: Throwable) {
         // Stored so readers of e see why logging stopped, then rethrown to end the thread.
         e = ex
         throw ex
      } finally {
         // The file is closed here only when e is set, through suppress on that error.
         e?.suppress(file::close)
      }
   }
}
