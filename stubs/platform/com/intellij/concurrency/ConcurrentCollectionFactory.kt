// Stand-in for the host platform: concurrent collections.
package com.intellij.concurrency

import java.util.concurrent.ConcurrentHashMap

object ConcurrentCollectionFactory {
  fun <T : Any> createConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
}
