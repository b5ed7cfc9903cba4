// Stand-in for the protocol library: a lifetime that ends what was bound to it when it terminates.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val terminationActions = mutableListOf<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  /**
   * Coroutines started on this scope are cancelled when the lifetime terminates.
   */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob())

  /**
   * Runs [action] when the lifetime terminates, or at once when it already has.
   */
  fun onTermination(action: () -> Unit) {
    synchronized(terminationActions) {
      if (isAlive) {
        terminationActions += action
        return
      }
    }
    action()
  }

  protected fun terminateNow() {
    val actions = synchronized(terminationActions) {
      if (!isAlive) return
      isAlive = false
      terminationActions.toList().asReversed()
    }
    coroutineScope.cancel()
    actions.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateNow()
}
