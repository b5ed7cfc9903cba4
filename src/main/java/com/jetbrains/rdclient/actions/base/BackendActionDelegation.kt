/*
 * Top-level helpers that route frontend action work (update, execution, child lookup, presentation
 * updates and custom components) to backend services. Most of them find those services through the
 * frontend app session of the data context, and do nothing, return false or return null when there
 * is none. The file also manages an action continuation holder in two ways. One is a global slot,
 * checked on the EDT and set only while a synchronous block runs. The other puts a holder into a
 * derived data context under BACKEND_ACTION_CONTINUATION_KEY. In both cases the caller then
 * suspends until any continuation the block stored has completed.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.util.frontendAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import java.awt.event.InputEvent
import javax.swing.JComponent
import kotlin.ReplaceWith
import org.jetbrains.concurrency.Promise

/**
 * Key under which withAwaitActionContinuationHolderOnDataContext exposes its holder to the block's
 * data context.
 */
val BACKEND_ACTION_CONTINUATION_KEY: DataKey<ActionContinuationHolder> = DataKey.create<ActionContinuationHolder>("BACKEND_ACTION_CONTINUATION_KEY")

@RequiresEdt
fun backendUpdate(frontendActionId: String, e: AnActionEvent): Boolean = e.dataContext.frontendAppSession
  ?.let { FrontendActionsFacade.getInstance(it).backendUpdate(frontendActionId, e)}
  ?: false

@RequiresEdt
fun executeBackendFirst(frontendActionId: String, actionEvent: AnActionEvent) {
  actionEvent.dataContext.frontendAppSession?.let {
    FrontendActionsFacade.getInstance(it).executeBackendFirst(frontendActionId, actionEvent)
  }
}

/**
 * Asynchronously asks the back-end to provide the children of the [frontendActionId], which have to be actions as well.
 */
fun backendAsyncGetChildren(frontendActionId: String, actionEvent: AnActionEvent): Array<AnAction>? = actionEvent.dataContext.frontendAppSession?.let {
  FrontendAsyncActionHost.getInstance(it).getChildren(frontendActionId, actionEvent)
}

/**
 * Asynchronously asks the back-end to update the [Presentation] of [frontendActionId].
 */
fun backendAsyncUpdatePresentation(frontendActionId: String, actionEvent: AnActionEvent) {
  // Does nothing when the new action update is enabled.
  if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) return

  // Passes no action object, so only the id identifies what to update.
  backendAsyncUpdatePresentation(frontendActionId, null, actionEvent)
}

fun backendAsyncUpdatePresentation(frontendActionId: String, action: AnAction?, actionEvent: AnActionEvent) {
  val appSession = actionEvent.dataContext.frontendAppSession
  // Without an app session the backend cannot answer, so the action is disabled rather than left
  // in its previous state.
  if (appSession == null) {
    actionEvent.presentation.isEnabled = false
    return
  }

  FrontendActionsFacade.getInstance(appSession).backendAsyncUpdatePresentation(frontendActionId, action, actionEvent)
}

@RequiresEdt
fun backendActionPerformed(frontendActionId: String, actionEvent: AnActionEvent) {
  backendActionPerformed(frontendActionId, actionEvent.dataContext, actionEvent.inputEvent, actionEvent.place)
}

@Deprecated("Use a method with an actionPlace argument instead", ReplaceWith("backendActionPerformed(frontendActionId, dataContext, actionPlace)", "com.intellij.openapi.actionSystem.ActionPlaces"))
@RequiresEdt
fun backendActionPerformed(frontendActionId: String, dataContext: DataContext) {
  // This legacy overload records the place as "unknown" and sends no input event.
  backendActionPerformed(frontendActionId, dataContext, "unknown")
}

@RequiresEdt
fun backendActionPerformed(frontendActionId: String, dataContext: DataContext, actionPlace: String) {
  backendActionPerformed(frontendActionId, dataContext, null, actionPlace)
}

@RequiresEdt
fun backendActionPerformed(frontendActionId: String, dataContext: DataContext, inputEvent: InputEvent?, actionPlace: String) {
  // Does nothing at all when the data context has no frontend app session.
  val appSession = dataContext.frontendAppSession ?: return
  FrontendActionsFacade.getInstance(appSession).backendActionPerformed(frontendActionId, dataContext, inputEvent, actionPlace)
}

/**
 * Asynchronously asks the backend to provide a JComponent for the [presentation]
 */
fun backendGetCustomComponentAsync(
  frontendActionId: String,
  presentation: Presentation,
  actionPlace: String,
  project: Project,
  componentLifetime: Lifetime
): Promise<JComponent>? {
  // With the patch engine off no request is made, and the caller gets null instead of a promise.
  if (!isPatchEngineEnabled()) return null
  // The session comes from the project here, not from a data context.
  return FrontendAsyncActionHost.getInstance(project.frontendProjectSession.appSession)
    .getComponentAsync(frontendActionId, presentation, actionPlace, project, componentLifetime)
}

fun getActionContinuationHolder(): ActionContinuationHolder? {
  ThreadingAssertions.assertEventDispatchThread()
  return actionContinuationHolder
}

/**
 * The setter allows a new value only when the slot is empty, while clearing to null is always
 * allowed. For example, if holder A is set and a nested call tries to set B, the check throws
 * IllegalStateException instead of overwriting A.
 */
private var actionContinuationHolder: ActionContinuationHolder? = null
  set(value) {
    check(value == null || field == null) {
      "Action continuation is already set: $actionContinuationHolder"
    }
    ThreadingAssertions.assertEventDispatchThread()
    field = value
  }

suspend fun withAwaitActionContinuationHolder(syncBlock: () -> Unit) {
  val continuationHandleHolder = ActionContinuationHolder()
  // Set before the try: a set that fails must not clear the holder that is set.
  actionContinuationHolder = continuationHandleHolder
  try {
    // The block runs synchronously while the holder is visible through
    // getActionContinuationHolder, where the code it calls can store a continuation.
    syncBlock()
  }
  finally {
    // The slot is cleared even if the block throws, so that later calls can set it again.
    actionContinuationHolder = null
  }

  // Suspend until the action continuation, if any, completes.
  continuationHandleHolder.continuation?.await()
}

suspend fun withAwaitActionContinuationHolderOnDataContext(dataContext: DataContext, syncBlock: (DataContext) -> Unit) {
  val continuationHandleHolder = ActionContinuationHolder()
  // Unlike the global slot, this path has no EDT assertion and no single-holder check; the block
  // receives the derived context that contains the holder.
  SimpleDataContext.getSimpleContext(BACKEND_ACTION_CONTINUATION_KEY, continuationHandleHolder, dataContext)
    .also(syncBlock)

  // Suspend until the action continuation, if any, completes.
  continuationHandleHolder.continuation?.await()
}
