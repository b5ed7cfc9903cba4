// Stand-in for the protocol library: the connection that both sides share in process, with its models.
package com.jetbrains.rd.util.protocol

import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class Protocol {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  val connected = Property(false)

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
    extensions.computeIfAbsent(clazz) { create() } as T
}
