/*
 * Reorders the actions using the platform's promoters for the given data context. It then passes
 * the reordered list to the supplied suspend callback and returns that callback's result.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.rearrangeByPromoters

internal suspend fun rearrangeAndInvoke(
  original: suspend (List<AnAction>) -> Any?,
  result: List<AnAction>,
  context: DataContext
): Any? {
  // Let promoters reorder the actions before passing them on
  val actions = rearrangeByPromoters(result, context)
  return original(actions)
}
