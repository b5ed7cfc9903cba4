/*
 * Fetches the editor from the wrapped data context each time it is invoked, giving null when none
 * is present.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.editor.Editor

internal class EditorProvider(private val context: DataContext) : () -> Editor? {
  override operator fun invoke(): Editor? {
    return PlatformDataKeys.EDITOR.getData(context)
  }
}
