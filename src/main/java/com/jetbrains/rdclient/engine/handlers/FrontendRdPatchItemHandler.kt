package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchOperation
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Applies the steps of type [T] that a backend answer carries.
 */
interface FrontendRdPatchItemHandler<V, T : V> {
  suspend fun apply(item: T, context: FrontendRdPatchHandlerContext)
}

private val EP_NAME = ExtensionPointName<FrontendRdPatchItemHandler<*, *>>("com.jetbrains.rdclient.patchItemHandler")

/**
 * [request] is the request of the call that the patch answers.
 */
class FrontendRdPatchHandlerContext(
  val operation: RdPatchOperation,
  val request: Any?,
  val session: ClientAppSession,
  private val scope: CoroutineScope
) {
  fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}

/**
 * Hands each step of [patch] to the handler registered for its type, and returns when the handlers,
 * and all that they launched, are done.
 */
suspend fun applyPatch(patch: RdPatch, request: Any?, session: ClientAppSession): Unit = coroutineScope {
  val context = FrontendRdPatchHandlerContext(patch.operation, request, session, this)
  for (item in patch.items) {
    val handler = EP_NAME.extensionList.firstOrNull { itemClass(it).isInstance(item) } ?: error("No handler for $item")
    @Suppress("UNCHECKED_CAST")
    (handler as FrontendRdPatchItemHandler<Any, Any>).apply(item, context)
  }
}

private fun itemClass(handler: FrontendRdPatchItemHandler<*, *>): Class<*> {
  val type = handler.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
    .first { it.rawType == FrontendRdPatchItemHandler::class.java }
  return type.actualTypeArguments[1] as Class<*>
}
