/*
 * A backend action that can be toggled, with its initial selected state set from the registration.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.Toggleable
import com.jetbrains.rd.ide.model.ActionAesthetics

class BackendToggleAction(id: String, isSelected: Boolean, aesthetics: ActionAesthetics?) :
  BackendAction(id, null, aesthetics), Toggleable, ActionIdProvider {

  init {
    // Sets only the template presentation.
    Toggleable.setSelected(templatePresentation, isSelected)
  }

  override fun getId(): String = backendActionId
}
