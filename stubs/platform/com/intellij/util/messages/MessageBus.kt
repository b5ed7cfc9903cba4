// Stand-in for the host platform: a bus that passes listener calls to subscribers.
package com.intellij.util.messages

import com.intellij.openapi.diagnostic.logger
import com.intellij.serviceContainer.instantiate
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

/** [declared]: listener class names from plugin.xml, by listener interface name. */
class MessageBus internal constructor(private val declared: Map<String, List<String>>) {
  private val declaredInstances = HashMap<String, List<Any>>()
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections += it }

  internal fun disconnect(connection: MessageBusConnection) {
    connections -= connection
  }

  /**
   * Each call goes to the declared listeners (created on first use), then to the connected
   * handlers; one that throws is logged and the rest still get the call.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val type = topic.listenerClass
    return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
      for (subscriber in subscribers(topic)) {
        try {
          method.invoke(subscriber, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          logger<MessageBus>().error("${subscriber.javaClass.name}.${method.name} failed", e.targetException)
        }
      }
      null
    })
  }

  private fun subscribers(topic: Topic<*>): List<Any> = synchronized(declaredInstances) {
    declaredInstances.getOrPut(topic.listenerClass.name) { declared[topic.listenerClass.name].orEmpty().map { instantiate(it) } }
  } + connections.flatMap { it.handlers(topic) }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler
  }

  fun disconnect() = bus.disconnect(this)

  internal fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }
}
