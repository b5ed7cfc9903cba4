// Stand-in for the host platform: special-purpose collections.
package com.intellij.util.containers

import java.lang.ref.Cleaner
import java.lang.ref.WeakReference
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  /** Holds values weakly; once one is collected, its entry goes and [onCollected] gets the key. */
  fun <K : Any, V : Any> createConcurrentWeakValueMap(onCollected: (K) -> Unit): ConcurrentMap<K, V> = WeakValueMap(onCollected)
}

private val CLEANER = Cleaner.create()

private class WeakValueMap<K : Any, V : Any>(private val onCollected: (K) -> Unit) : AbstractMutableMap<K, V>(), ConcurrentMap<K, V> {
  private val refs = ConcurrentHashMap<K, WeakReference<V>>()

  private fun ref(key: K, value: V) = WeakReference(value).also { ref ->
    CLEANER.register(value) { if (refs.remove(key, ref)) onCollected(key) }
  }

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = refs.entries.mapNotNullTo(LinkedHashSet()) { (k, r) -> r.get()?.let { SimpleEntry(k, it) } }

  override fun get(key: K): V? = refs[key]?.get()

  override fun put(key: K, value: V): V? = refs.put(key, ref(key, value))?.get()

  override fun remove(key: K): V? = refs.remove(key)?.get()

  @Synchronized
  override fun putIfAbsent(key: K, value: V): V? = get(key) ?: run { put(key, value); null }

  // remove(key, value) and replace(key, old, new) here match the current value by identity,
  // whereas the ConcurrentMap contract compares values with equals.
  @Synchronized
  override fun remove(key: K, value: V): Boolean = get(key) === value && remove(key) != null

  @Synchronized
  override fun replace(key: K, oldValue: V, newValue: V): Boolean = get(key) === oldValue && put(key, newValue) != null

  @Synchronized
  override fun replace(key: K, value: V): V? = if (get(key) != null) put(key, value) else null
}
