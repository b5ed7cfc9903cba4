// Stand-in for the host platform: a result that arrives later.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** Throws TimeoutException past [timeout], and the promise's error if it failed. */
  fun blockingGet(timeout: Int, unit: TimeUnit): T?

  fun onSuccess(handler: (T) -> Unit): Promise<T>
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T?>()

  fun setResult(result: T?) = future.complete(result)

  fun setError(error: Throwable) = future.completeExceptionally(error)

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? = try {
    future.get(timeout.toLong(), unit)
  }
  catch (e: ExecutionException) {
    throw e.cause ?: e
  }

  @Suppress("UNCHECKED_CAST")
  override fun onSuccess(handler: (T) -> Unit): Promise<T> = apply { future.thenAccept { handler(it as T) } }
}
