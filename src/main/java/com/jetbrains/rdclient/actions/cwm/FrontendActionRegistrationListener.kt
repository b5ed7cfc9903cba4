package com.jetbrains.rdclient.actions.cwm

import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/**
 * Told before and after each batch of backend actions is registered.
 */
interface FrontendActionRegistrationListener {
  fun beforeActionRegistration(models: List<ActionRegistrationModel>) {}

  fun afterActionRegistration(models: List<ActionRegistrationModel>) {}

  companion object {
    val TOPIC: Topic<FrontendActionRegistrationListener> = Topic(FrontendActionRegistrationListener::class.java)
  }
}
