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

  fun getAction(actionId: String): AnAction? = actions[actionId]

  override fun getId(action: AnAction): String? = ids[action]

  override fun registerAction(actionId: String, action: AnAction) {
    if (actions.putIfAbsent(actionId, action) == null) ids[action] = actionId
    else logger<ActionManager>().error("Action id '$actionId' is already registered")
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)?.let(ids::remove)
  }

  override fun unregisterActionByIdPrefix(idPrefix: String) = actions.keys.filter { it.startsWith(idPrefix) }.forEach(::unregisterAction)

  /**
   * Returns the registered action as it is; the platform may return an ActionStub that has not
   * been loaded yet, and this registry never holds one.
   */
  override fun getActionOrStub(actionId: String) = actions[actionId]

  override fun getUnstubbedAction(actionId: String) = actions[actionId]

  override fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints) =
    (group as DefaultActionGroup).addAction(action, constraints, ::getId)

  override fun replaceAction(actionId: String, newAction: AnAction) {
    actions.put(actionId, newAction)?.let(ids::remove)
    ids[newAction] = actionId
  }

  /** The stand-in keeps no replaced actions. */
  override fun getBaseAction(overridingAction: OverridingAction): AnAction? = throw UnsupportedOperationException()

  companion object {
    fun getInstance(): ActionManager = service<ActionManager>()
  }
}
