/*
 * Frontend action that stands in for a backend action named by backendActionId. Updates run on a
 * background thread. On the old update path, with the patch engine on, they forward to
 * backendAsyncUpdatePresentation; when the new action update is enabled, update throws instead.
 * Performing first publishes beforeActionExecutedOnBackend on the application message bus, then
 * forwards the event's data context, input event and place to backendActionPerformed.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.util.application
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.ActionAesthetics
import com.jetbrains.rd.ui.actions.PossiblyDelegatingToBackendAction
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

open class BackendAction(
  val backendActionId: String,
  val requirements: AccessRequirements? = null,
  private val aesthetics: ActionAesthetics? = null
) : AnAction(), OverridingAction, BackendActionTrait, PossiblyDelegatingToBackendAction {

  override fun getActionUpdateThread(): ActionUpdateThread =
    ActionUpdateThread.BGT

  override fun isDumbAware(): Boolean = true

  override fun displayTextInToolbar(): Boolean {
    // Without aesthetics the inherited default is used; the same holds for the smaller-font flag
    // below.
    return aesthetics?.displayTextInToolbar ?: super.displayTextInToolbar()
  }

  override fun useSmallerFontForTextInToolbar(): Boolean {
    return aesthetics?.useSmallerFontForTextInToolbar ?: super.useSmallerFontForTextInToolbar()
  }

  override fun beforeActionPerformedUpdate(e: AnActionEvent) {
    // The inherited pre-perform update would call update, which throws in this mode, so it is
    // skipped to let actionPerformed proceed.
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      return
    }
    super.beforeActionPerformedUpdate(e)
  }

  override fun update(e: AnActionEvent) {
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      // Under the new update path this action must not be updated here; the message names the
      // class and the backend id.
      throw UnsupportedOperationException("${javaClass.name}#update ($backendActionId)")
    }
    
    // With the patch engine off, the presentation is left unchanged.
    if (!isPatchEngineEnabled()) return
    backendAsyncUpdatePresentation(backendActionId, this, e)
  }

  /**
   * Sends a message to the back-end action listener to notify it before the execution.
   * Note that if you override this function, your back-end won't be notified.
   */
  open fun beforeDelegatingToBackend() {
    val publisher = application.messageBus.syncPublisher(FrontendActionExecutionListener.TOPIC)
    publisher.beforeActionExecutedOnBackend(backendActionId)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The listener is notified before the backend call; an override of beforeDelegatingToBackend
    // that skips super also skips this notification.
    beforeDelegatingToBackend()
    backendActionPerformed(backendActionId, e.dataContext, e.inputEvent, e.place)
  }
}
