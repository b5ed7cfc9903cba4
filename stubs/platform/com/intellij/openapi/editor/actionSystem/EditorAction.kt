// Stand-in for the host platform: editor actions, whose work is done by a replaceable handler.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
  /**
   * Runs doExecute once with the caret given; the platform's handler can instead run it for each
   * caret when none is given.
   */
  fun execute(editor: Editor, caret: Caret?, dataContext: DataContext) = doExecute(editor, caret, dataContext)

  protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {}

  open fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean = true
}

open class EditorAction(defaultHandler: EditorActionHandler) : AnAction() {
  var handler: EditorActionHandler = defaultHandler
    private set

  /** Gives back the handler it replaces. */
  fun setupHandler(newHandler: EditorActionHandler): EditorActionHandler = handler.also { handler = newHandler }

  override fun update(e: AnActionEvent) {
    val editor = CommonDataKeys.EDITOR.getData(e.dataContext)
    e.presentation.isEnabled = editor != null && handler.isEnabled(editor, CommonDataKeys.CARET.getData(e.dataContext), e.dataContext)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = CommonDataKeys.EDITOR.getData(e.dataContext) ?: return
    handler.execute(editor, CommonDataKeys.CARET.getData(e.dataContext), e.dataContext)
  }
}
