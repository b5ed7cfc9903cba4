package com.jetbrains.rdclient.actions.base

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.ActionAesthetics
import java.awt.event.InputEvent

/**
 * Runs on the backend in place of [frontendAction], the frontend action that had its id, if any.
 */
open class BackendDelegatingAction(
  id: String,
  private val frontendAction: AnAction?,
  requirements: AccessRequirements?,
  aesthetics: ActionAesthetics?,
  private val isDumbAware: Boolean
) : BackendAction(id, requirements, aesthetics), FrontendActionUpdateTrait, IBackendDelegatingActionOverride, ActionIdProvider {

  fun getFrontendAction(): AnAction? = frontendAction

  override fun getId(): String = backendActionId

  override fun isDumbAware(): Boolean = isDumbAware

  /**
   * The backend takes part in every delegating action; the call policy decides whether the frontend
   * action does too.
   */
  override fun frontendUpdate(actionId: String, dataContext: DataContext, presentation: Presentation, place: String, inputEvent: InputEvent?): Boolean = true
}
