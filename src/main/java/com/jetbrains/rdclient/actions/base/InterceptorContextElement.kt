package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext

/**
 * The state of one pass of the interceptor: the children computed so far, and, in a fast pass, the
 * backend ids that the pass would need.
 */
class InterceptorContextElement(
  val childrenCache: MutableMap<ActionGroup, Array<AnAction>>?,
  val backendIds: MutableSet<String>?
) : AbstractCoroutineContextElement(InterceptorContextElement) {
  companion object : CoroutineContext.Key<InterceptorContextElement> {
    /**
     * Outside a pass, an element with no cache and no id collection.
     */
    suspend fun get(): InterceptorContextElement =
      currentCoroutineContext()[InterceptorContextElement] ?: InterceptorContextElement(null, null)
  }
}
