// Stand-in for the host platform: action helpers and the runtime action registrar.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.openapi.util.Key

object ActionUtil {
  val INLINE_ACTIONS: Key<List<AnAction>> = Key.create("INLINE_ACTIONS")
  val SEARCH_TAG: Key<String> = Key.create("SEARCH_TAG")
  val SECONDARY_TEXT: Key<String> = Key.create("SECONDARY_TEXT")
}

interface ActionRuntimeRegistrar {
  fun registerAction(actionId: String, action: AnAction)
  fun unregisterAction(actionId: String)
  fun unregisterActionByIdPrefix(idPrefix: String)
  fun getActionOrStub(actionId: String): AnAction?
  fun getUnstubbedAction(actionId: String): AnAction?
  /** [group] must be a DefaultActionGroup. */
  fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints)
  fun replaceAction(actionId: String, newAction: AnAction)
  fun getId(action: AnAction): String?
  /** The action that [overridingAction] replaced under its id. */
  fun getBaseAction(overridingAction: OverridingAction): AnAction?
}
