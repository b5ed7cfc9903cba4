package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.util.FRONTEND_APP_SESSION
import com.jetbrains.rd.ui.ComponentIdProviders
import java.awt.Component
import java.awt.event.InputEvent

/**
 * The data context of [component] in [session], or null without a component.
 */
fun dataContextFromControlId(component: Component?, session: ClientAppSession): DataContext? = component?.let {
  SimpleDataContext.getSimpleContext(PlatformDataKeys.CONTEXT_COMPONENT, it, SimpleDataContext.getSimpleContext(FRONTEND_APP_SESSION, session))
}

/**
 * Runs [action] for the source that asked for it: in a context menu, only on the component of
 * [sourceId].
 */
class AnActionWithSourceChecking(private val action: AnAction, private val isContextMenu: Boolean, private val sourceId: String?) : AnAction() {
  init {
    templatePresentation.copyFrom(action.templatePresentation)
  }

  override fun update(e: AnActionEvent) {
    action.update(e)
    val source = ComponentIdProviders.getComponentId(PlatformDataKeys.CONTEXT_COMPONENT.getData(e.dataContext))
    if (isContextMenu && sourceId != null && source != sourceId) {
      e.presentation.isEnabled = false
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    action.actionPerformed(e)
  }
}

/**
 * Runs [action] as the host runs an action: updated on [dataContext] first, and performed only where
 * that leaves it enabled.
 */
@RequiresEdt
fun processActionOnComponent(
  actionId: String,
  action: AnAction,
  dataContext: DataContext,
  component: Component?,
  actionManager: ActionManager,
  place: String,
  inputEvent: InputEvent?
) {
  val event = AnActionEvent(dataContext, action.templatePresentation.clone(), place, inputEvent)
  action.beforeActionPerformedUpdate(event)
  if (event.presentation.isEnabled) {
    action.actionPerformed(event)
  }
}
