/*
 * An editor action for an id that only the backend serves; its handler always uses the BackendOnly
 * strategy, with the frontend handler passed along.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler

/**
 * An editor action that only the backend has, run through a [FrontendAsyncEditorActionHandler].
 */
class BackendDelegatingEditorAction(
  private val frontendActionId: String,
  frontendHandler: EditorActionHandler?,
  private val isDumbAware: Boolean
) : EditorAction(FrontendAsyncEditorActionHandler(frontendActionId, frontendHandler, ActionCallStrategyKind.BackendOnly)),
    BackendActionTrait, ActionIdProvider {

  /**
   * Answering with the frontend id lets ActionProvider.getId find it without the registry.
   */
  override fun getId(): String = frontendActionId

  override fun isDumbAware(): Boolean = isDumbAware
}
