/*
 * Prints how well Zstandard at level 18 compresses four sequences of 65536 values: counting ints,
 * counting bytes, and random values under 16 as ints and as bytes. It then compiles and runs a
 * one-line Kotlin script through the JSR-223 engine.
 */
package unnamed

import com.github.luben.zstd.Zstd
import java.nio.ByteBuffer
import javax.script.ScriptEngineManager
import kotlin.random.Random
import kotlin.script.experimental.jvmhost.jsr223.KotlinJsr223ScriptEngineImpl
import org.jetbrains.kotlin.cli.common.repl.KotlinJsr223JvmScriptEngineBase

fun <T> compress(sequence: Iterable<T>) {
	val a = ByteBuffer.allocateDirect(1 shl 20)
	sequence.forEach { x ->
		when (x) {
			is Int -> a.putInt(x)
			is Byte -> a.put(x)
			else -> throw IllegalArgumentException(x!!::class.simpleName)
		}
	}
	val x = a.fl().remaining()
	val y = Zstd.compress(ByteBuffer.allocateDirect(1 shl 20), a, 18)
	// Prints compressed size over input size, then both sizes; for 65536 Ints, x is 262144.
	println("%.2f %8d -> %d".format(y.toDouble() / x, x, y))


}

fun main() {
	compress((1..(1 shl 16)).asIterable())
	compress((1..(1 shl 16)).map { it.toByte() }.asIterable())
	compress((1..(1 shl 16)).map { Random.nextInt(0, 16) }.asIterable())
	compress((1..(1 shl 16)).map { Random.nextInt(0, 16).toByte() }.asIterable())

	val engine = ScriptEngineManager().getEngineByExtension("kts") as KotlinJsr223ScriptEngineImpl
	val script = engine.compile("println(123)") as KotlinJsr223JvmScriptEngineBase.CompiledKotlinScript
	script.eval()
}
