package com.jetbrains.rdclient.actions.base

import com.intellij.execution.Executor
import com.intellij.execution.ExecutorActionStatus
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionWithDelegate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionMenu
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.ExecutorStatusModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.platform.util.frontendAppSession
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.actions.cwm.createActionUpdateRequest
import com.jetbrains.rdclient.client.protocol

import kotlinx.coroutines.currentCoroutineContext

/**
 * Logger for this file, tagged with FrontendActionUpdateInterceptor.
 */
private val LOG = logger<FrontendActionUpdateInterceptor>()

// Reuses the children computed for a group within the same interceptor context; delegating groups are never cached
private suspend fun childrenCached(group: ActionGroup, interceptorContext: InterceptorContextElement?, original: suspend () -> Array<AnAction>): Array<AnAction> {
  if (group is ActionWithDelegate<*>) return original()

  // Without an interceptor context nothing is cached, so children are recomputed on every call.
  val cache = interceptorContext?.childrenCache ?: return original()

  // Keyed by group instance; an empty array is non-null and so is cached too.
  return cache[group] ?: original().also { cache[group] = it }
}

// For "GoToAction" the presentation is requested from the backend directly, otherwise the response comes from the coroutine context
private suspend fun expandResponse(event: AnActionEvent, backendActionId: String): AsyncActionGroupExpandResponse? {
  if (event.place == "GoToAction") {

    val dataContext = event.dataContext

    // Any missing link (session, protocol, update endpoint) yields null instead of failing.
    val session = dataContext.frontendAppSession ?: return null
    val protocol = session.protocol ?: return null
    val updateModel = protocol.asyncActionsModel.update ?: return null

    // Only building the request runs in the read action; the backend call after it suspends
    // without holding the read lock.
    val request = readAction { createActionUpdateRequest(backendActionId, event.place, event.dataContext, event.isFromActionToolbar, null) }
    val model = updateModel.startSuspending(request)

    // A null backend result gives null; otherwise a response holding just this action, with both
    // other lists empty.
    return model?.let {
      AsyncActionGroupExpandResponse(listOf(ActionIdAndPresentationModel(backendActionId, it)), emptyList(), emptyList())
    }
  }

  // Callers outside "GoToAction" must put AsyncActionGroupExpandResponseElement into the coroutine
  // context, or this throws.
  val responseElement = currentCoroutineContext()[AsyncActionGroupExpandResponseElement] ?: throw AssertionError("AsyncActionGroupExpandResponseElement not set")

  return responseElement.value.await()
}

/**
 * Enabled and visible are always overwritten; a null text or description keeps the current value.
 */
fun applyPresentationModel(action: AnAction?, presentation: Presentation, model: PresentationModel) {
  presentation.isEnabled = model.isEnabled
  presentation.isVisible = model.isVisible

  if (model.description != null) presentation.description = model.description
  if (model.text != null) presentation.text = Executor.shortenNameIfNeeded(model.text!!)

  val updatedIcon = model.icon
  // No model icon restores the template icon, or keeps the current one when there is no action; a
  // model icon with a null inner icon clears it.
  val icon = if (updatedIcon == null) (if (action == null) presentation.icon else action.templatePresentation.icon) else updatedIcon.icon?.fromModel()
  presentation.icon = icon

  if (action is Toggleable) {
    Toggleable.setSelected(presentation, model.toggleableSelected)
  }

  if (model.executionStatus != null) presentation.putClientProperty(ExecutorActionStatus.KEY, model.executionStatus?.fromModel())

  // Always-visible and suppress-submenu are only ever set to true here, never cleared; the
  // empty-group flags are always overwritten.
  if (action is ActionGroup) {
    presentation.isPerformGroup = model.isPerformGroup
    presentation.isPopupGroup = model.isPopupGroup

    if (model.isAlwaysVisible) presentation.putClientProperty(ActionMenu.ALWAYS_VISIBLE, true)
    if (model.isSuppressSubmenu) presentation.putClientProperty(ActionMenu.SUPPRESS_SUBMENU, true)

    presentation.isHideGroupIfEmpty = model.isHideGroupIfEmpty
    presentation.isDisableGroupIfEmpty = model.isDisableGroupIfEmpty
  }

  if (model.searchTag != null) {
    presentation.putClientProperty(ActionUtil.SEARCH_TAG, model.searchTag)
  }

  if (model.secondaryText != null) {
    presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, model.secondaryText)
  }
}

private fun ExecutorStatusModel.fromModel(): ExecutorActionStatus = when (this) {
    ExecutorStatusModel.NORMAL -> ExecutorActionStatus.NORMAL
    ExecutorStatusModel.LOADING -> ExecutorActionStatus.LOADING
    ExecutorStatusModel.RUNNING -> ExecutorActionStatus.RUNNING
  }
