package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.platform.util.frontendAppSession
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.actions.base.withAwaitActionContinuationHolderOnDataContext
import com.jetbrains.rdclient.client.isConnected
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val EDITOR_ACTION_PLACE = "EditorAction"

/**
 * Runs an editor action where [callStrategy] says: with [originalHandler], the frontend's own
 * handler, on the backend, or both in the order that the strategy's name gives.
 */
class FrontendAsyncEditorActionHandler(
  private val actionId: String,
  private val originalHandler: EditorActionHandler?,
  private val callStrategy: ActionCallStrategyKind
) : EditorActionHandler() {

  /**
   * Where the frontend's handler is missing or not enabled at the caret, only the backend can run
   * the action.
   */
  fun getCallStrategy(editor: Editor, caret: Caret?, dataContext: DataContext): ActionCallStrategyKind =
    if (originalHandler?.isEnabled(editor, caret, dataContext) == true) callStrategy else ActionCallStrategyKind.BackendOnly

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    val runOnFrontend = { originalHandler?.execute(editor, caret, dataContext) }
    val runOnBackend = { backendActionPerformed(actionId, dataContext, EDITOR_ACTION_PLACE) }
    when (getCallStrategy(editor, caret, dataContext)) {
      ActionCallStrategyKind.FrontendOnly -> runOnFrontend()
      ActionCallStrategyKind.BackendOnly -> runOnBackend()
      ActionCallStrategyKind.FrontendFirst -> { runOnFrontend(); runOnBackend() }
      // The frontend handler runs on the EDT once the backend has run the action and its answer is applied.
      ActionCallStrategyKind.BackendFirst -> (application as ComponentManagerImpl).getCoroutineScope().launch(Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
        withAwaitActionContinuationHolderOnDataContext(dataContext) { backendActionPerformed(actionId, it, EDITOR_ACTION_PLACE) }
        runOnFrontend()
      }
      ActionCallStrategyKind.BackendWhenAvailableByHint ->
        if (dataContext.frontendAppSession?.isConnected?.value == true) runOnBackend() else runOnFrontend()
    }
  }
}
