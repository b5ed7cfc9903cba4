// Stand-in for the host platform: the hook the action updater runs its steps through.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession

/**
 * Each step gets `original`, the updater's own step, and returns what stands for it; the defaults
 * pass through. In `updateAction`, false leaves the action out of the walk, as if not updated.
 */
interface ActionUpdaterInterceptor {
  fun treatDefaultActionGroupAsDynamic(): Boolean = false

  suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> Boolean): Boolean = original()

  suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> Array<AnAction>): Array<AnAction> =
    original()

  suspend fun expandActionGroup(
    presentationFactory: PresentationFactory,
    context: DataContext,
    place: String,
    group: ActionGroup,
    isToolbarAction: Boolean,
    updateSession: SuspendingUpdateSession,
    original: suspend () -> List<AnAction>,
  ): List<AnAction> = original()

  suspend fun <R> runUpdateSessionForInputEvent(
    actions: List<AnAction>,
    place: String,
    context: DataContext,
    updateSession: SuspendingUpdateSession,
    original: suspend (List<AnAction>) -> R,
  ): R = original(actions)
}
