package com.jetbrains.rdclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.protocol.Protocol
import com.jetbrains.rdclient.client.FrontendAppSession
import kotlinx.coroutines.cancel

/**
 * Creates the frontend session on [protocol] and lets every [ClientSessionListener] bind to it for [lifetime]. The
 * protocol counts as connected only then, so the backend's first messages find their handlers.
 */
fun connectAppSession(lifetime: Lifetime, protocol: Protocol): ClientAppSession {
  val session = FrontendAppSession(protocol)
  application.messageBus.syncPublisher(ClientSessionListener.TOPIC).appSessionInitialized(lifetime, session)
  protocol.connected.value = true
  lifetime.onTermination {
    protocol.connected.value = false
    session.getCoroutineScope().cancel()
  }
  return session
}
