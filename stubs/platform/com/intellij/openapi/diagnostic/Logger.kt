// Stand-in for the host platform: a logger that writes to standard error.
package com.intellij.openapi.diagnostic

/** Debug output is on with the system property `log.debug`, trace output with `log.trace`. */
class Logger(private val category: String) {
  val isTraceEnabled: Boolean get() = java.lang.Boolean.getBoolean("log.trace")
  val isDebugEnabled: Boolean get() = isTraceEnabled || java.lang.Boolean.getBoolean("log.debug")

  fun trace(message: String) = if (isTraceEnabled) write("TRACE", message) else Unit

  fun debug(message: String) = if (isDebugEnabled) write("DEBUG", message) else Unit

  fun warn(message: String, t: Throwable? = null) = write("WARN", message, t)

  /** Writes; does not throw. */
  fun error(message: String, t: Throwable? = null) = write("ERROR", message, t)

  fun assertTrue(value: Boolean, message: String): Boolean = value.also { if (!it) error("Assertion failed: $message") }

  private fun write(level: String, message: String, t: Throwable? = null) {
    System.err.println("$level [$category] $message")
    t?.printStackTrace()
  }
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
