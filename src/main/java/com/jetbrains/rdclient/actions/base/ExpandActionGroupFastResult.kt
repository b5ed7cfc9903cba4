/*
 * Runs the given expansion unchanged inside its own coroutine scope and returns its list.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import kotlinx.coroutines.coroutineScope

suspend fun expandActionGroupFastResult(original: suspend () -> List<AnAction>): List<AnAction> {
  return coroutineScope { original() }
}
