/*
 * Supplies the call strategy lazily: each invocation reads the current caret from the data context
 * and asks the frontend async editor handler which ActionCallStrategyKind applies to this editor.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler

internal class CallStrategyProvider(
  private val remoteEditorHandler: FrontendAsyncEditorActionHandler,
  private val editor: Editor,
  private val context: DataContext
) : () -> ActionCallStrategyKind {
  override operator fun invoke(): ActionCallStrategyKind {
    // The caret may be null when the context holds none, and it is passed on unchanged.
    val caret = CommonDataKeys.CARET.getData(context)
    return remoteEditorHandler.getCallStrategy(editor, caret, context)
  }
}
