package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Keeps frontend actions that a backend action must not replace.
 */
interface FrontendActionOverrideVetoer {
  fun vetoesOverride(actionId: String): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName<FrontendActionOverrideVetoer>("com.jetbrains.rdclient.actionOverrideVetoer")

    fun disallowActionOverride(actionId: String): Boolean = EP_NAME.extensionList.any { it.vetoesOverride(actionId) }
  }
}
