/*
 * Looks up the context component in the wrapped data context on each call, giving null when the
 * context has none.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys

import java.awt.Component

internal class ContextComponentProvider(private val context: DataContext) : () -> Component? {
  override operator fun invoke(): Component? {
    return PlatformDataKeys.CONTEXT_COMPONENT.getData(context)
  }
}
