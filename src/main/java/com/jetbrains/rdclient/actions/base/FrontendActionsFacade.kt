/*
 * Declares the per-session contract for running frontend actions through the backend: updating
 * their state and presentation, performing them, and the backend-first or speculative ways of
 * running them. Callers get an instance for a client application session through getInstance.
 * Three methods require the event dispatch thread.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.awt.event.InputEvent

interface FrontendActionsFacade {

  @RequiresEdt
  fun backendUpdate(frontendActionId: String, e: AnActionEvent) : Boolean
  fun backendAsyncUpdatePresentation(frontendActionId: String, action: AnAction? , actionEvent: AnActionEvent)
  @RequiresEdt
  fun backendActionPerformed(
    frontendActionId: String,
    dataContext: DataContext,
    inputEvent: InputEvent?,
    actionPlace: String
  )
  @RequiresEdt
  fun executeBackendFirst(frontendActionId: String, actionEvent: AnActionEvent)

  /**
   * By default speculative execution just runs the frontend action locally with the given event
   * and involves no backend.
   */
  fun executeSpeculative(frontendActionId: String, frontendAction: AnAction, actionEvent: AnActionEvent) = frontendAction.actionPerformed(actionEvent)

  companion object {
    // Resolves the service registered in the given session, so each session has its own instance.
    fun getInstance(session: ClientAppSession): FrontendActionsFacade {
      return session.service<FrontendActionsFacade>()
    }
  }
}
