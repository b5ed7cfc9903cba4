package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ActionCallRequest
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.base.BACKEND_ACTION_CONTINUATION_KEY
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.applyPresentationModel
import com.jetbrains.rdclient.actions.base.getActionContinuationHolder
import com.jetbrains.rdclient.actions.patchHandlers.processActionOnComponent
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.engine.handlers.applyPatch
import com.jetbrains.rdclient.services.RdActionsSupport
import java.awt.Component
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * The request of a backend action call, with the frontend component that the call came from.
 */
class FrontendCallActionRequest(val model: ActionCallRequest, val contextComponent: Component?)

/**
 * Runs, updates and expands the backend actions of one session. Each backend call starts at once on
 * the session's scope, so an answer that is already there is applied before the call returns.
 */
class FrontendAsyncActionHost(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendAsyncActionHost = session.service<FrontendAsyncActionHost>()
  }

  private val scope = (session as ComponentManagerImpl).getCoroutineScope()
  private val model get() = session.protocol.asyncActionsModel
  private val children = ConcurrentHashMap<String, Array<AnAction>>()

  private fun backendId(frontendActionId: String) = service<RdActionsSupport>().getBackendActionId(frontendActionId)

  private fun startNow(block: suspend CoroutineScope.() -> Unit): Deferred<Unit> =
    scope.async(start = CoroutineStart.UNDISPATCHED, block = block)

  private fun updateRequest(frontendActionId: String, e: AnActionEvent) =
    createActionUpdateRequest(backendId(frontendActionId), e.place, e.dataContext, e.isFromActionToolbar, null)

  @RequiresEdt
  fun execute(frontendActionId: String, dataContext: DataContext, place: String, inputEvent: InputEvent?) {
    executeOnBackend(frontendActionId, dataContext, place) {}
  }

  /**
   * The frontend action that the backend action stands in for runs once the backend has run it.
   */
  @RequiresEdt
  fun executeBackendFirst(frontendActionId: String, dataContext: DataContext, place: String, inputEvent: InputEvent?) {
    val actionManager = ActionManager.getInstance()
    val frontendAction = (actionManager.getAction(frontendActionId) as? BackendDelegatingAction)?.getFrontendAction()
    executeOnBackend(frontendActionId, dataContext, place) {
      if (frontendAction != null) withContext(Dispatchers.EDT) {
        val component = PlatformDataKeys.CONTEXT_COMPONENT.getData(dataContext)
        processActionOnComponent(frontendActionId, frontendAction, dataContext, component, actionManager, place, inputEvent)
      }
    }
  }

  @RequiresEdt
  fun executeSpeculative(frontendActionId: String, frontendAction: AnAction, event: AnActionEvent) {
    frontendAction.actionPerformed(event)
    execute(frontendActionId, event.dataContext, event.place, event.inputEvent)
  }

  /**
   * The continuation holder of the data context, else the one set on the EDT, gets what completes
   * when the backend's answer is applied and [then] has run.
   */
  private fun executeOnBackend(frontendActionId: String, dataContext: DataContext, place: String, then: suspend () -> Unit) {
    val holder = BACKEND_ACTION_CONTINUATION_KEY.getData(dataContext) ?: getActionContinuationHolder()
    val timestamps = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, dataContext, true)
    val request = FrontendCallActionRequest(
      ActionCallRequest(backendId(frontendActionId), place, timestamps),
      PlatformDataKeys.CONTEXT_COMPONENT.getData(dataContext)
    )
    val continuation = startNow {
      applyPatch(model.performAction.startSuspending(request.model), request, session)
      then()
    }
    if (holder != null) {
      holder.continuation = continuation
    }
    else {
      // Nobody awaits the call, so its failure is logged here.
      continuation.invokeOnCompletion { if (it != null && it !is CancellationException) LOG.error("Backend action $frontendActionId failed", it) }
    }
  }

  /**
   * Asks the backend for the presentation; it is applied to the event's presentation when it comes.
   * Returns true, since the backend takes the update.
   */
  fun update(frontendActionId: String, e: AnActionEvent): Boolean {
    updatePresentation(frontendActionId, null, e)
    return true
  }

  fun updatePresentation(frontendActionId: String, action: AnAction?, e: AnActionEvent) {
    val request = updateRequest(frontendActionId, e)
    startNow {
      model.update.startSuspending(request)?.let { applyPresentationModel(action, e.presentation, it) }
    }
  }

  /**
   * The children from the backend's latest answer, or null before the first. Each call asks again.
   */
  fun getChildren(frontendActionId: String, e: AnActionEvent): Array<AnAction>? {
    val request = updateRequest(frontendActionId, e)
    startNow {
      val group = model.expandGroup.startSuspending(request).children.firstOrNull { it.id == request.actionId } ?: return@startNow
      val registrationHost = FrontendActionsRegistrationHost.getInstance()
      children[frontendActionId] = group.children.mapNotNull { registrationHost.processRegistration(it) }.toTypedArray()
    }
    return children[frontendActionId]
  }

  fun getComponentAsync(frontendActionId: String, presentation: Presentation, place: String, project: Project, lifetime: Lifetime): Promise<JComponent> {
    val promise = AsyncPromise<JComponent>()
    val request = createActionUpdateRequest(backendId(frontendActionId), place, DataContext.EMPTY_CONTEXT, false, null)
    // The promise is completed on the EDT, so its handlers may add the component to the UI.
    val job = startNow {
      withContext(Dispatchers.EDT) {
        runCatching {
          val componentModel = model.getCustomComponent.startSuspending(request)
          JLabel(componentModel.text).apply {
            toolTipText = presentation.description
            ComponentIdProviders.setComponentId(this, componentModel.controlId, session)
          }
        }.fold({ promise.setResult(it) }, { promise.setError(it) })
      }
    }
    lifetime.onTermination { job.cancel() }
    return promise
  }
}
