// Stand-in for the host platform: a container of lazily made services, with a coroutine scope.
package com.intellij.serviceContainer

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class ComponentManagerImpl : ComponentManager {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  /** Implementation class names declared for this container, by service interface name. */
  internal abstract val serviceImplementations: Map<String, String>

  /** What a service constructor may take; a no-arg constructor is the fallback. */
  internal open val constructorArguments: Array<Any> get() = emptyArray()

  fun getCoroutineScope(): CoroutineScope = coroutineScope

  override fun <T : Any> getService(serviceClass: Class<T>): T? = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = serviceImplementations[serviceClass.name]
                         ?: serviceClass.name.takeIf { serviceClass.isAnnotationPresent(Service::class.java) }
                         ?: return null
    serviceClass.cast(instantiate(implementation, *constructorArguments)).also { services[serviceClass] = it }
  }
}

internal fun instantiate(className: String, vararg arguments: Any): Any {
  val type = Class.forName(className, true, ComponentManagerImpl::class.java.classLoader)
  val constructor = type.declaredConstructors.firstOrNull { c ->
    c.parameterCount == arguments.size && c.parameterTypes.zip(arguments).all { (p, a) -> p.isInstance(a) }
  } ?: type.getDeclaredConstructor()
  constructor.isAccessible = true
  return constructor.newInstance(*if (constructor.parameterCount == 0) emptyArray() else arguments)
}
