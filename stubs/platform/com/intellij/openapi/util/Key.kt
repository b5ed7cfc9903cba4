// Stand-in for the host platform: typed keys and holders of data under them.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

/** Keys compare by identity: two keys with one name are two keys. */
class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?

  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  /** A null value removes the entry. */
  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}
