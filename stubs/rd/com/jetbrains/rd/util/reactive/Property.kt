// Stand-in for the protocol library: an in-process property that tells its handlers each value it takes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Property<T>(initial: T) {
  private val changes = Signal<T>()

  @Volatile
  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  /**
   * [handler] gets the current value at once, then every change.
   */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}
