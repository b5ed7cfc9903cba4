/*
 * Tests how running a backend action makes the frontend run a local action. The backend table maps
 * a backend action id to a local action id, `perform` calls the backend action on the EDT, and any
 * recording action made by `registerLocal` adds its events to `runs`. The tests then check the
 * event's component, session, place and input event, and how an unknown local action id fails the
 * call.
 */
package com.jetbrains.rdclient

import backend.BackendTable
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.util.frontendAppSession
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.base.withAwaitActionContinuationHolder
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.engine.handlers.applyPatch
import java.awt.EventQueue
import java.awt.event.KeyEvent
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LocalActionStepTest {
  private val runs = mutableListOf<AnActionEvent>()

  private fun registerLocal(id: String) = (ActionManager.getInstance() as ActionRuntimeRegistrar).registerAction(id, object : AnAction() {
    // Events that arrive off the dispatch thread are not recorded, so any entry in `runs` also
    // shows the action ran on the EDT.
    override fun actionPerformed(e: AnActionEvent) { if (EventQueue.isDispatchThread()) runs += e }
  })

  /**
   * With `awaited`, the call runs inside `withAwaitActionContinuationHolder`, and the second test
   * expects a failed call to come back to the caller as an `IllegalStateException`.
   */
  private suspend fun perform(id: String, context: DataContext, awaited: Boolean = true) = withContext(Dispatchers.EDT) {
    // Each event gets the place "MainMenu" and no input event.
    val run = { ActionManager.getInstance().getAction(id)!!.actionPerformed(AnActionEvent(context, Presentation(), "MainMenu", null)) }
    if (awaited) withAwaitActionContinuationHolder(run) else run()
  }

  @Test
  fun actionCallRunsLocalActionOnEdt() = runBlocking {
    updateMode(true, true)
    registerLocal("loc.front")
    val connection = connect(BackendTable(listOf(ActionModel("loc.run")), localActions = mapOf("loc.run" to "loc.front")))
    val component = JPanel().also { ComponentIdProviders.setComponentId(it, "loc.ctl", connection.session) }
    perform("loc.run", SimpleDataContext.getSimpleContext(PlatformDataKeys.CONTEXT_COMPONENT, component, connection.context))
    val event = runs.single()
    assertSame(component, PlatformDataKeys.CONTEXT_COMPONENT.getData(event.dataContext))
    assertSame(connection.session, event.dataContext.frontendAppSession)
    // The local action's event is expected to keep the place of the call made at `perform`.
    assertEquals("MainMenu", event.place)
  }

  @Test
  fun unknownLocalActionFailsTheCall() = runBlocking {
    updateMode(true, true)
    val connection = connect(BackendTable(listOf(ActionModel("loc.bad")), localActions = mapOf("loc.bad" to "loc.missing")))
    val error = runCatching { perform("loc.bad", connection.context) }.exceptionOrNull()
    assertInstanceOf(IllegalStateException::class.java, error)
    assertEquals("Cannot find local action loc.missing", error!!.message)
    // With no holder to await the call, its failure is logged.
    val errors = stderrOf { perform("loc.bad", connection.context, awaited = false) }
    assertTrue("ERROR" in errors && "Cannot find local action loc.missing" in errors, errors)
    // Each of the two performs sends one request to the backend. No action is registered under
    // loc.missing, so nothing is recorded.
    assertEquals(2, connection.backend.performed.size)
    assertTrue(runs.isEmpty())
  }

  @Test
  fun callComponentComesBeforeControlId() = runBlocking {
    updateMode(true, true)
    registerLocal("loc.prec")
    val connection = connect(BackendTable(emptyList()))
    val caller = JPanel()
    val named = JPanel().also { ComponentIdProviders.setComponentId(it, "loc.named", connection.session) }
    val input = KeyEvent(caller, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a')
    // The step names loc.prec as the local action, loc.named as the control id and "Popup" as the
    // place, and it carries the key event.
    val patch = RdPatch(RdPatchOperation.Put, listOf(RdExecuteLocalActionStep("loc.prec", "loc.named", null, "Popup", input)))
    val request = FrontendCallActionRequest(ActionCallRequest("loc.x", "Popup", ActionTimestampModelSet("loc.x", null)), caller)
    // The same patch is applied once with a request carrying `caller` and once with none. The
    // first event should get `caller` over the control id, and the second should get the panel
    // registered as loc.named.
    applyPatch(patch, request, connection.session)
    applyPatch(patch, null, connection.session)
    assertEquals(listOf(caller, named), runs.map { PlatformDataKeys.CONTEXT_COMPONENT.getData(it.dataContext) })
    assertEquals(listOf("Popup", "Popup"), runs.map { it.place })
    // Only the first event's input event is checked.
    assertSame(input, runs[0].inputEvent)
  }
}
