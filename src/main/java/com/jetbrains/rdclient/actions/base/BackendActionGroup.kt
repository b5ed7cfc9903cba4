/*
 * A backend-only action group whose children, inline actions and toolbar aesthetics are fixed when
 * it is created. Update and run are handed to the shared backend helpers under the group's id.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware
import com.jetbrains.rd.ide.model.ActionAesthetics
import com.jetbrains.rd.ide.model.InlineActionsInfo

/**
 * A group that only the backend has. Under the new action update the interceptor supplies its
 * presentation and children.
 */
class BackendActionGroup private constructor(
  private val id: String,
  private val children: Array<AnAction>,
  private val aesthetics: ActionAesthetics?
) : ActionGroup(), BackendActionTrait, ActionIdProvider, DumbAware {

  companion object {
    /**
     * An empty group: no children, no inline actions, no search tag and no aesthetics.
     */
    fun create(id: String): BackendActionGroup = create(id, emptyList(), emptyList(), InlineActionsInfo(emptyList(), null))

    fun create(
      id: String,
      children: List<AnAction>,
      inlines: List<AnAction>,
      inlinesInfo: InlineActionsInfo,
      aesthetics: ActionAesthetics? = null
    ): BackendActionGroup = BackendActionGroup(id, children.toTypedArray(), aesthetics).apply {
      // Inline actions are stored only when there are some, so an empty list leaves the property
      // unset.
      if (inlines.isNotEmpty()) templatePresentation.putClientProperty(ActionUtil.INLINE_ACTIONS, inlines)
      // A null search tag sets nothing.
      inlinesInfo.searchTag?.let { templatePresentation.putClientProperty(ActionUtil.SEARCH_TAG, it) }
    }
  }

  override fun getId(): String = id

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * A null aesthetics falls back to ActionGroup's own default, and so does the method below.
   */
  override fun displayTextInToolbar(): Boolean = aesthetics?.displayTextInToolbar ?: super.displayTextInToolbar()

  override fun useSmallerFontForTextInToolbar(): Boolean =
    aesthetics?.useSmallerFontForTextInToolbar ?: super.useSmallerFontForTextInToolbar()

  /**
   * The event is ignored; the array fixed by create is always returned.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children

  override fun update(e: AnActionEvent) {
    // The presentation comes from the backend under this group's id, not from the group itself.
    backendAsyncUpdatePresentation(id, this, e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    backendActionPerformed(id, e)
  }
}
