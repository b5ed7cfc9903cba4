/*
 * Carries a deferred group-expansion response in a coroutine context element, so that action
 * update code can read it from an AnActionEvent. fromEvent returns null unless the event's update
 * session is a SuspendingUpdateSession. Otherwise it asks that session for shared data under a
 * private key, passing a block that awaits the Deferred held by the element in the current
 * coroutine context.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred

class AsyncActionGroupExpandResponseElement(val value: Deferred<AsyncActionGroupExpandResponse>) : AbstractCoroutineContextElement(AsyncActionGroupExpandResponseElement) {
  /**
   * The companion doubles as the context key, so
   * `coroutineContext[AsyncActionGroupExpandResponseElement]` finds the element; if no element is
   * present, checkNotNull throws.
   */
  companion object : CoroutineContext.Key<AsyncActionGroupExpandResponseElement> {
    private val SessionKey: Key<AsyncActionGroupExpandResponse> =
      Key.create<AsyncActionGroupExpandResponse>("AsyncActionGroupExpandResponseKey")

    fun fromEvent(event: AnActionEvent): AsyncActionGroupExpandResponse? {
      return (event.updateSession as? SuspendingUpdateSession)?.sharedDataSuspend(SessionKey) {
        // the response is taken from the element of the current coroutine context
        checkNotNull(coroutineContext[AsyncActionGroupExpandResponseElement]).value.await()
      }
    }
  }

  override fun toString(): String = "AsyncActionGroupExpandResponseElement"
}
