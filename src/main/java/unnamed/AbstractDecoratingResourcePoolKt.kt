/*
 * Holds shared top-level instances: JDBC, Redis and HTTP pools, a MySQL driver, reflective handles
 * to ktor's SocketImpl constructor and connect function, scheme defaults, a URI masker and a JSON
 * reader.
 */
@file:JvmName("AbstractDecoratingResourcePoolKt")

package unnamed

import com.fasterxml.jackson.core.type.TypeReference
import com.mysql.jdbc.Driver

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.Socket

import java.net.URI

import kotlin.reflect.KFunction
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

import kotlinx.coroutines.Dispatchers

val jdbc = MultiEntryCastratedJDBC()

val redis = MultiEntryRedisPipeline()

val HTTP = MultiEntryCastratedHttpLikeConnection(ActorSelectorManager(Dispatchers.IO))

private val driver = Driver()

/**
 * A missing class, or anything other than exactly one connect function, fails initialization of
 * this file's class.
 */
private val socketImpl = Class.forName("io.ktor.network.sockets.SocketImpl").kotlin
internal val constructor = socketImpl.primaryConstructor!!.apply { isAccessible = true }
@Suppress("UNCHECKED_CAST")
internal val connect = (socketImpl.declaredMemberFunctions.single { it.name == "connect" }
                            .apply { isAccessible = true } as KFunction<Socket>)

internal val schemes = mapOf("http" to Scheme(false, 80),
                            "https" to Scheme(true, 443))

fun mask(o: URI) = "%s 0x%08x".format("$o".substringBefore('?'), o.hashCode())

private inline fun <reified T> HttpResponse.json(): T =
    JSON.readValue(body.array(), object : TypeReference<T>() {})
