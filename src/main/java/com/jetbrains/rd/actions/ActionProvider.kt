package com.jetbrains.rd.actions

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession

/**
 * Ids that start with this prefix belong to actions that the backend makes on the fly.
 */
const val DYNAMIC_ACTION_ID_PREFIX: String = "dynamic:"

/**
 * Ids of user-customized groups carry this prefix before the id of the group they customize.
 */
const val CUSTOMIZED_ACTION_ID_PREFIX: String = "customized:"

const val COMPOSITE_ACTION_ID_SEPARATOR: String = "|"

fun List<String>.toCompositeActionId(): String = joinToString(COMPOSITE_ACTION_ID_SEPARATOR)

object ActionProvider {
  /**
   * An action that knows its own id answers first, which covers dynamic ids that the registry never
   * holds.
   */
  fun getId(action: AnAction, session: ClientAppSession? = null): String? =
    (action as? ActionIdProvider)?.id ?: ActionManager.getInstance().getId(action)

  fun isDynamicId(id: String): Boolean = id.startsWith(DYNAMIC_ACTION_ID_PREFIX)

  fun makeNonCustomizedId(id: String): String = id.removePrefix(CUSTOMIZED_ACTION_ID_PREFIX)
}
