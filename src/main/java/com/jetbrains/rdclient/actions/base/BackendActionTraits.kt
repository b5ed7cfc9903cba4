package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import java.awt.event.InputEvent

/**
 * Marks actions whose presentation, children and run come from the backend.
 */
interface BackendActionTrait

/**
 * Marks an action that already stands in for a backend action, so a later registration keeps it
 * rather than wrapping it again.
 */
interface IBackendDelegatingActionOverride

/**
 * An action whose update starts on the frontend.
 */
interface FrontendActionUpdateTrait {
  /**
   * Returns whether the backend may take part in the action.
   */
  fun frontendUpdate(actionId: String, dataContext: DataContext, presentation: Presentation, place: String, inputEvent: InputEvent?): Boolean
}
