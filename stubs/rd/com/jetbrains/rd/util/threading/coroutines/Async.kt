// Stand-in for the protocol library: coroutines bound to a lifetime.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

/**
 * Runs [block] on the lifetime's scope, so it is cancelled when the lifetime terminates.
 */
fun <T> Lifetime.async(context: CoroutineContext = Dispatchers.Default, block: suspend CoroutineScope.() -> T): Deferred<T> =
  coroutineScope.async(context, block = block)
