/*
 * Runs a frontend-local action named by a patch step. It finds the action by id and picks the
 * component to act on. Then, in a coroutine launched from the handler context, it builds a data
 * context and switches to the EDT. There it wraps the action with the step's source id and a
 * context-menu flag, and processes it on that component with the step's place and input event.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdExecuteLocalActionStep
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdPatchOperation
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Component

private val logger = logger<FrontendLocalActionItemHandler>()

class FrontendLocalActionItemHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdExecuteLocalActionStep> {
  override suspend fun apply(item: RdExecuteLocalActionStep, context: FrontendRdPatchHandlerContext) {
    if (logger.isTraceEnabled) {
      logger.trace("Applying local action $item with operation type ${context.operation}")
    }

    val actionId = item.actionId
    val actionManager = ActionManager.getInstance()
    // A missing action id makes the whole apply fail with an exception instead of skipping the
    // step.
    val action = actionManager.getAction(actionId) ?: error("Cannot find local action $actionId")
    // the requesting component takes precedence over the one resolved from the control id
    val component: Component? = (context.request as? FrontendCallActionRequest)?.contextComponent
                                ?: ComponentIdProviders.getComponentById(item.controlId, context.session)
    context.launch {
      // If no data context can be built for the component, which may itself be null, the action
      // runs with an empty context.
      val dataContext = dataContextFromControlId(component, context.session) ?: DataContext.EMPTY_CONTEXT
      withContext(Dispatchers.EDT) {
        // Only a PutContextMenu operation marks the wrapped action as invoked from a context menu.
        val isContextMenu = context.operation == RdPatchOperation.PutContextMenu

        val actionWithSourceChecking = AnActionWithSourceChecking(action, isContextMenu, item.sourceId)

        processActionOnComponent(actionId, actionWithSourceChecking, dataContext, component, actionManager, item.place, item.inputEvent)
      }
    }
  }
}
