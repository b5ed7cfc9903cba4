/*
 * Listeners are told each action id before its backend run.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.util.messages.Topic

interface FrontendActionExecutionListener {
  fun beforeActionExecutedOnBackend(actionId: String)

  companion object {
    val TOPIC: Topic<FrontendActionExecutionListener> = Topic(FrontendActionExecutionListener::class.java)
  }
}
