package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ui.icons.fromModel

/**
 * Registers [action] under [actionId] with the text, description and icon that the backend gave it.
 */
fun registerAction(actionId: String, action: AnAction, model: ActionModel, registrar: ActionRuntimeRegistrar) {
  action.templatePresentation.apply {
    text = model.text
    description = model.description
    icon = model.icon?.fromModel()
  }
  registrar.registerAction(actionId, action)
}

/**
 * Replaces the action under [actionId] with [newAction], which takes over the old one's template presentation.
 */
fun replaceActionCopyPresentation(actionId: String, newAction: AnAction, registrar: ActionRuntimeRegistrar) {
  registrar.getActionOrStub(actionId)?.let { newAction.templatePresentation.copyFrom(it.templatePresentation) }
  registrar.replaceAction(actionId, newAction)
}
