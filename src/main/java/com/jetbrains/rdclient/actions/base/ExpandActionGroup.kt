/*
 * Expands an action group on the client while the backend is asked to expand the same group
 * concurrently. The outermost call starts the backend request. It then passes the pending result
 * to the original expansion as a coroutine context element, and nested calls reuse that element.
 * Before expanding, cached results are dropped for groups that have a provider id or a delegate.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionWithDelegate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdclient.actions.cwm.createActionUpdateRequest
import com.jetbrains.rdclient.actions.cwm.id
import com.jetbrains.rdclient.client.protocol
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun expandActionGroup(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  backendId: String,
  place: String,
  context: DataContext,
  isToolbarAction: Boolean,
  presentationFactory: PresentationFactory,
  original: suspend () -> List<AnAction>,
): List<AnAction> = coroutineScope {
  // An outer expansion may already have requested the backend response; otherwise request it in parallel
  val existingResponse = coroutineContext[AsyncActionGroupExpandResponseElement]
  // Null when an outer response is reused, so only the call that started the request cancels it in
  // the finally block.
  val requestDeferred = if (existingResponse != null) null else {
    async {
      val updateRequest = readAction {
        createActionUpdateRequest(backendId, place, context, isToolbarAction, presentationFactory.id)
      }
      session.protocol.asyncActionsModel.expandGroup.startSuspending(updateRequest)
    }
  }

  try {
    // Drops cached updates so that these groups are re-evaluated under the new context element.
    updateSession.dropCaches {
      if (it !is ActionGroup) return@dropCaches false
      ActionProvider.getId(it) != null || it is ActionWithDelegate<*>
    }

    // requestDeferred is non-null exactly when existingResponse is null, so this assertion cannot
    // fail.
    val newElement = existingResponse ?: AsyncActionGroupExpandResponseElement(requestDeferred!!)

    withContext(newElement) {
      original()
    }
  }
  finally {
    // Cancels the backend request once the expansion returns or throws.
    requestDeferred?.cancel()
  }
}
