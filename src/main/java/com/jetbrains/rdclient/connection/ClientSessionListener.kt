package com.jetbrains.rdclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Told of every frontend session once it is created, before its protocol counts as connected.
 */
interface ClientSessionListener {
  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession)

  companion object {
    val TOPIC: Topic<ClientSessionListener> = Topic(ClientSessionListener::class.java)
  }
}
