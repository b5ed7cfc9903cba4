/*
 * Checks FrontendActionsRegistrationHost.waitForInitialRegistration before and after a session
 * binds. The value read before connecting is called after the connect and still returns within a
 * second. A fresh read of the property, made once the session's first batch has failed, throws
 * IllegalStateException.
 */
package com.jetbrains.rdclient

import backend.BackendStandIn
import backend.BackendTable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.EditorActionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost
import com.jetbrains.rdclient.connection.connectAppSession
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class InitialRegistrationTest {
  @Test
  fun `waiting for the first batch returns at once with no session and rethrows the batch's failure`() {
    updateMode(patchEngine = true, newUpdate = true)
    val host = FrontendActionsRegistrationHost.getInstance()
    // Read once before connectAppSession and kept, so it is not the value the property gives
    // afterwards.
    val beforeBinding = host.waitForInitialRegistration
    (ActionManager.getInstance() as ActionRuntimeRegistrar).registerAction("initial.notEditor", object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {}
    })

    val lifetime = LifetimeDefinition()
    // The backend declares initial.notEditor, which is registered above as a plain AnAction, as an
    // editor action. This is what makes its first batch fail.
    val backend = BackendStandIn(BackendTable(listOf(EditorActionModel("initial.notEditor", ActionCallStrategyKind.BackendOnly))), lifetime)
    connectAppSession(lifetime, backend.protocol)

    runBlocking {
      withTimeout(1_000) { beforeBinding() }
      assertThrows(IllegalStateException::class.java) { runBlocking { withTimeout(5_000) { host.waitForInitialRegistration() } } }
    }
    // Ends the session, which sets the protocol to disconnected.
    lifetime.terminate()
  }
}
