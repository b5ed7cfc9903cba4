// Stand-in for the host platform: the application's registry of actions by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import java.util.concurrent.ConcurrentHashMap

/** Also the application's [ActionRuntimeRegistrar]. */
@Service
class ActionManager private constructor() : ActionRuntimeRegistrar {
  private val actions = ConcurrentHashMap<String, AnAction>()
  private val ids = ConcurrentHashMap<AnAction, String>()
  /** The actions that an [OverridingAction] replaced, by id. */
  private val baseActions = ConcurrentHashMap<String, AnAction>()

  fun getAction(actionId: String): AnAction? = actions[actionId]

  override fun getId(action: AnAction): String? = ids[action]

  override fun registerAction(actionId: String, action: AnAction) {
    if (actions.putIfAbsent(actionId, action) == null) ids[action] = actionId
    else logger<ActionManager>().error("Action id '$actionId' is already registered")
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)?.let(ids::remove)
    baseActions.remove(actionId)
  }

  override fun unregisterActionByIdPrefix(idPrefix: String) = actions.keys.filter { it.startsWith(idPrefix) }.forEach(::unregisterAction)

  override fun getActionOrStub(actionId: String) = actions[actionId]

  override fun getUnstubbedAction(actionId: String) = actions[actionId]

  override fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints) =
    (group as DefaultActionGroup).addAction(action, constraints, ::getId)

  override fun replaceAction(actionId: String, newAction: AnAction) {
    actions.put(actionId, newAction)?.let { old ->
      ids.remove(old)
      if (newAction is OverridingAction) baseActions.putIfAbsent(actionId, old)
    }
    ids[newAction] = actionId
  }

  override fun getBaseAction(overridingAction: OverridingAction) = (overridingAction as? AnAction)?.let(::getId)?.let(baseActions::get)

  companion object {
    fun getInstance(): ActionManager = service<ActionManager>()
  }
}
