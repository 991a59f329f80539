/*
 * Binds SLF4J to CLog by reducing each requested logger name to a level key and caching one proxy
 * Logger per key. The proxy answers is...Enabled calls from a table built once, and turns each
 * String-first logging call into a formatted message passed to CLog.log at the level named by the
 * method.
 */
package org.slf4j.impl

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import org.slf4j.ILoggerFactory
import org.slf4j.Logger
import org.slf4j.helpers.MessageFormatter

import unnamed.CLog
import unnamed.Level

class StaticLoggerBinder(val using: CLog) {
    val cache = ConcurrentHashMap<String, Logger>()

    val loggerFactory = object : ILoggerFactory {
        // The name is dropped once the key is chosen, so every logger shares one of at most two
        // proxies and none can report its own name.
        override fun getLogger(name: String) = let {
            when (name) {
                "io.undertow.request" -> "CONF"
                "io.undertow.websockets.core.request" -> "CONF"
                "io.undertow.server.HttpServerExchange" -> "CONF"
                else -> if (name.startsWith("org.xnio.")) "CONF" else "ALL"
            }
        }.let { cache.computeIfAbsent(it) { k: String ->
            // is<Level>Enabled answers true for level k and every level declared after it
            val methods = HashMap<String, Boolean>()
            var o = true
            Level.values().indices.reversed().forEach {
                val v = Level.values()[it].toString()
                // A level whose toString is WARN gives the key isWarnEnabled.
                methods["is" + v[0] + v.substring(1).toLowerCase() + "Enabled"] = o
                // If k names no level, o stays true and every check answers true.
                if (v == k) o = false
            }
            Proxy.newProxyInstance(StaticLoggerBinder::class.java.classLoader, arrayOf(Logger::class.java)) { _, m: Method, vs: Array<Any>? -> let {
                val n = m.name
                methods[n] ?: let {
                    val parameters: Array<java.lang.reflect.Parameter> = m.parameters
                    // Calls with no parameters, such as getName, or with a non-String first
                    // parameter, such as Marker overloads, throw NotImplementedError.
                    if (parameters.isEmpty()) TODO("NYI: $n")
                    val parameter = parameters[0]
                    if (parameter.type != String::class.java) TODO("NYI: $n")
                    // logging call: format the message and log it at the level named by the method;
                    // a varargs overload hands its arguments in as one array
                    @Suppress("UNCHECKED_CAST")
                    val args = if (m.isVarArgs) vs!![1] as Array<Any?> else vs!!.drop(1).toTypedArray()
                    // The level is the method name uppercased, so info(...) logs at
                    // Level.valueOf("INFO"), and a name with no such constant throws
                    // IllegalArgumentException.
                    val x = MessageFormatter.arrayFormat(vs[0] as String, args)
                    using.log(Level.valueOf(n.toUpperCase()), x.message, x.throwable)
                }
            }} as Logger
        }}
    }

    companion object {
        @JvmStatic
        val singleton = StaticLoggerBinder(CLog)
    }
}
