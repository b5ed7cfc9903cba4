/*
 * Test helpers. updateMode sets the system properties behind the two registry flags, connect wires
 * a frontend session to a BackendStandIn and blocks until the first registration batch arrives,
 * and stderrOf captures standard error around a block.
 */
package com.jetbrains.rdclient

import backend.BackendStandIn
import backend.BackendTable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.platform.util.FRONTEND_APP_SESSION
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.cwm.FrontendActionRegistrationListener
import com.jetbrains.rdclient.connection.connectAppSession
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Sets the registry flags: the patch engine, and the new asynchronous update.
 */
fun updateMode(patchEngine: Boolean, newUpdate: Boolean) {
  System.setProperty("rdct.patch.engine", patchEngine.toString())
  System.setProperty("rdct.new.async.actions", newUpdate.toString())
}

class Connection(val backend: BackendStandIn, val session: ClientAppSession, val lifetime: LifetimeDefinition) {
  val context: DataContext = SimpleDataContext.getSimpleContext(FRONTEND_APP_SESSION, session)
}

/**
 * Connects a frontend session to a backend stand-in serving [table], and returns once the backend's
 * first batch is registered.
 */
fun connect(table: BackendTable): Connection {
  ApplicationManager.getApplication()
  val registered = CompletableFuture<Unit>()
  val connection = application.messageBus.connect()
  // Subscribed before connectAppSession, so the first batch cannot be missed.
  connection.subscribe(FrontendActionRegistrationListener.TOPIC, object : FrontendActionRegistrationListener {
    override fun afterActionRegistration(models: List<ActionRegistrationModel>) {
      // An identity check, so only the list from this table completes the future and batches from
      // other live connections are ignored.
      if (models === table.registrations) registered.complete(Unit)
    }
  })
  val lifetime = LifetimeDefinition()
  val backend = BackendStandIn(table, lifetime)
  val session = connectAppSession(lifetime, backend.protocol)
  // Throws TimeoutException after ten seconds if the batch never arrives.
  registered.get(10, TimeUnit.SECONDS)
  connection.disconnect()
  return Connection(backend, session, lifetime)
}

/**
 * What [block] writes to standard error.
 */
inline fun stderrOf(block: () -> Unit): String {
  val errors = ByteArrayOutputStream()
  val stderr = System.err
  // An autoflushing stream. The finally block restores the old one even when block throws, and in
  // that case nothing is returned.
  System.setErr(PrintStream(errors, true))
  try {
    block()
  }
  finally {
    System.setErr(stderr)
  }
  return errors.toString()
}
