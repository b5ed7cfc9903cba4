// Stand-in for the host platform: checks of which thread code runs on.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only; current: ${Thread.currentThread().name}" }
  }
}
