/*
 * Forwards every facade call to the FrontendAsyncActionHost of the same session, and keeps no
 * state beyond that session. The host is looked up again on each call rather than cached.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost

import java.awt.event.InputEvent

open class FrontendActionsFacadeImpl(val session: ClientAppSession) : FrontendActionsFacade {
  @RequiresEdt
  override fun backendUpdate(frontendActionId: String, e: AnActionEvent) : Boolean {
    return FrontendAsyncActionHost.getInstance(session).update(frontendActionId, e)
  }

  override fun backendAsyncUpdatePresentation(frontendActionId: String, action: AnAction?, actionEvent: AnActionEvent) {
    FrontendAsyncActionHost.getInstance(session).updatePresentation(frontendActionId, action, actionEvent)
  }

  @RequiresEdt
  override fun backendActionPerformed(frontendActionId: String, dataContext: DataContext, inputEvent: InputEvent?, actionPlace: String) {
    // The host takes the place before the input event, the reverse of this method's parameter
    // order.
    FrontendAsyncActionHost.getInstance(session).execute(frontendActionId, dataContext, actionPlace, inputEvent)
  }

  @RequiresEdt
  override fun executeBackendFirst(frontendActionId: String, actionEvent: AnActionEvent) {
    // Unpacks the data context, place and input event from the action event, because the host
    // takes them separately.
    FrontendAsyncActionHost.getInstance(session).executeBackendFirst(frontendActionId, actionEvent.dataContext, actionEvent.place, actionEvent.inputEvent)
  }

  /**
   * Replaces the interface's local-only default, so the host decides how the frontend action runs.
   */
  override fun executeSpeculative(frontendActionId: String, frontendAction: AnAction, actionEvent: AnActionEvent) {
    FrontendAsyncActionHost.getInstance(session).executeSpeculative(frontendActionId, frontendAction, actionEvent)
  }
}
