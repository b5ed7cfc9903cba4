// Stand-in for the host platform: services and the containers that hold them.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** Marks a light service: created on first request without being declared in plugin.xml. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  /** The one instance in this container, created on first request; null when none is declared. */
  fun <T : Any> getService(serviceClass: Class<T>): T?
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("No service ${T::class.java.name} in $this")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service<T>()

suspend inline fun <reified T : Any> serviceAsync(): T = service<T>()
