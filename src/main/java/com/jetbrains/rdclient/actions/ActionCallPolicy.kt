package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.CallStrategyProvider
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler

/**
 * Decides on which side an action runs.
 */
@Service(Service.Level.APP)
class ActionCallPolicy {
  companion object {
    fun getInstance(): ActionCallPolicy = service<ActionCallPolicy>()
  }

  /**
   * The editor handler's strategy where the action, or the frontend action it delegates for, has one
   * and the context has an editor. Otherwise the frontend takes part only where it has an action of
   * its own.
   */
  fun getActionCallStrategy(dataContext: DataContext, actionId: String): ActionCallStrategyKind {
    val action = ActionManager.getInstance().getAction(actionId)
    val frontendAction = (action as? BackendDelegatingAction)?.getFrontendAction() ?: action
    val handler = (frontendAction as? EditorAction)?.handler as? FrontendAsyncEditorActionHandler
    val editor = PlatformDataKeys.EDITOR.getData(dataContext)
    if (handler != null && editor != null) {
      return CallStrategyProvider(handler, editor, dataContext)()
    }
    return if (frontendAction != null && frontendAction !is BackendActionTrait) ActionCallStrategyKind.FrontendFirst
    else ActionCallStrategyKind.BackendOnly
  }
}
