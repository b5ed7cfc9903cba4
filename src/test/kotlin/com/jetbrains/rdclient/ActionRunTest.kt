/*
 * Tests running backend actions from the frontend. Each test sets the registry flags, connects a
 * session to a BackendStandIn, drives actions through ActionManager, and then checks what the
 * backend recorded in performed and expandRequests. The shared connection is lateinit, so event()
 * with its default context and performed both need connect to have run first. log collects the
 * marks that frontend editor handlers write, and runEditorAction reads both to show the order of
 * the frontend and backend runs.
 */
package com.jetbrains.rdclient

import backend.BackendTable
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.actionSystem.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.application
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.model.ActionCallStrategyKind.*
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.base.*
import com.jetbrains.rdclient.client.*
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import javax.swing.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ActionRunTest {
  private val actionManager get() = ActionManager.getInstance()
  private lateinit var connection: Connection
  /**
   * Cleared by runEditorAction before each run, so it holds only that run's frontend marks.
   */
  private val log = StringBuilder()

  /**
   * The default context is read at call time and holds only the session. Each call gets a new,
   * empty Presentation.
   */
  private fun event(context: DataContext = connection.context) = AnActionEvent(context, Presentation(), "MainMenu", null)

  /**
   * Counts the backend calls for id so far, so a frontend handler can record whether the backend
   * had already run.
   */
  private fun performed(id: String) = connection.backend.performed.count { it.actionId == id }

  /**
   * Registers an editor action whose handler writes F and the backend count at that moment.
   * enabled sets what isEnabled reports, so a disabled handler leaves only the backend path.
   */
  private fun frontendEditorAction(id: String, enabled: Boolean = true) = (actionManager as ActionRuntimeRegistrar).registerAction(id, object : EditorAction(object : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) { log.append("F${performed(id)}") }
    override fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext) = enabled
  }) {})

  /** What ran: "F<backend runs so far>" for the frontend handler, then "B<backend runs>". */
  private suspend fun runEditorAction(id: String): String {
    log.setLength(0)
    // Runs on the EDT with an editor layered over the session context, so the handler sees both.
    withContext(Dispatchers.EDT) { actionManager.getAction(id)!!.actionPerformed(event(SimpleDataContext.getSimpleContext(CommonDataKeys.EDITOR, object : Editor {}, connection.context))) }
    // Frontend marks come first, then the backend count. For example, a frontend-only run gives
    // F0B0, and a backend-only run gives B1.
    return "${log}B${performed(id)}"
  }

  @Test
  fun performTellsListenersThenRunsOnBackend() = runBlocking {
    updateMode(true, true)
    connection = connect(BackendTable(listOf(ActionModel("run.a"))))
    val told = mutableListOf<String>()
    val bus = application.messageBus.connect()
    bus.subscribe(FrontendActionExecutionListener.TOPIC, object : FrontendActionExecutionListener {
      // Records the backend count when told, so run.a@0 means listeners hear of the action before
      // the backend gets it.
      override fun beforeActionExecutedOnBackend(actionId: String) { told += "$actionId@${performed(actionId)}" }
    })
    // The id lets the request name the component that the action came from.
    val component = JPanel().also { ComponentIdProviders.setComponentId(it, "ctl.run", connection.session) }
    withContext(Dispatchers.EDT) {
      // Runs inside a continuation holder with the component in context, and its id appears in the
      // request's timestamp set checked below.
      withAwaitActionContinuationHolder { actionManager.getAction("run.a")!!.actionPerformed(event(SimpleDataContext.getSimpleContext(PlatformDataKeys.CONTEXT_COMPONENT, component, connection.context))) }
      // With an empty context there is no session, so this call adds nothing to performed.
      actionManager.getAction("run.a")!!.actionPerformed(event(DataContext.EMPTY_CONTEXT))
    }
    bus.disconnect()
    assertEquals("run.a@0", told.first())
    // There is exactly one request, which shows that the second call never reached the backend.
    assertEquals(listOf(ActionCallRequest("run.a", "MainMenu", ActionTimestampModelSet("run.a", "ctl.run"))), connection.backend.performed)
  }

  /**
   * Nested holders fail with already set, and a failed nested call leaves the outer holder in
   * place. A failing block still clears the holder, so the next one succeeds. Outside the EDT the
   * call fails.
   */
  @Test
  fun continuationHolderIsOneAtATimeOnEdt() = runBlocking<Unit> {
    withContext(Dispatchers.EDT) {
      withAwaitActionContinuationHolder {
        val nested = assertThrows<IllegalStateException> { runBlocking { withAwaitActionContinuationHolder {} } }
        assertTrue("already set" in nested.message!!)
        // The failed nested call must leave the outer holder set.
        assertThrows<IllegalStateException> { runBlocking { withAwaitActionContinuationHolder {} } }
      }
      assertThrows<IllegalStateException> { runBlocking { withAwaitActionContinuationHolder { error("block failed") } } }
      withAwaitActionContinuationHolder {}
    }
    assertThrows<IllegalStateException> { runBlocking { withAwaitActionContinuationHolder {} } }
  }

  /**
   * With the new asynchronous update off, actions take their presentations and group children from
   * the backend's answers.
   */
  @Test
  fun olderUpdatePathAsksBackend() = runBlocking {
    updateMode(true, false)
    connection = connect(BackendTable(
      listOf(ActionModel("old.a"), GroupModel("old.g"), GroupModel("old.s", listOf(ActionModel("old.b")))),
      presentations = mapOf("old.a" to PresentationModel(isEnabled = false, text = "A"), "old.c" to PresentationModel(text = "C")),
      children = mapOf("old.g" to GroupIdAndChildrenModel("old.g", listOf(ActionModel("old.c"))))))
    // old.a takes the backend's text and disabled state.
    val updated = event().also { actionManager.getAction("old.a")!!.update(it) }
    assertEquals("A", updated.presentation.text)
    assertFalse(updated.presentation.isEnabled)
    assertEquals("C", event().also { backendAsyncUpdatePresentation("old.c", it) }.presentation.text)
    val asked = event()
    // backendUpdate runs on the EDT. It reports true where a session is in the context, and false
    // with the empty context below.
    assertTrue(withContext(Dispatchers.EDT) { backendUpdate("old.c", asked) })
    assertEquals("C", asked.presentation.text)
    val group = actionManager.getAction("old.g") as ActionGroup
    // The backend's child for old.g resolves to the action registered under old.c.
    val child = group.getChildren(event()).single()
    assertSame(actionManager.getAction("old.c"), child)
    assertSame(actionManager.getAction("old.b"), (actionManager.getAction("old.s") as ActionGroup).getChildren(event()).single())
    // old.s came with its child in the registration batch, so only old.g asked for children.
    assertEquals(listOf("old.g"), connection.backend.expandRequests.map { it.actionId })

    // Without a session the action is disabled, backendUpdate returns false, and the group shows
    // no children.
    val none = event(DataContext.EMPTY_CONTEXT).also { actionManager.getAction("old.a")!!.update(it) }
    assertFalse(none.presentation.isEnabled)
    assertFalse(withContext(Dispatchers.EDT) { backendUpdate("old.a", none) })
    assertEquals(0, group.getChildren(event(DataContext.EMPTY_CONTEXT)).size)
  }

  @Test
  fun backendFirstAndSpeculativeRunInNameOrder() = runBlocking {
    updateMode(true, true)
    val frontendRuns = mutableListOf<Int>()
    // These are registered before connect, so the backend actions of these ids can hand them out
    // through getFrontendAction. Each run records how many backend calls came before it.
    for (id in listOf("bf.a", "sp.a")) (actionManager as ActionRuntimeRegistrar).registerAction(id, object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) { frontendRuns += connection.backend.performed.size }
    })
    connection = connect(BackendTable(listOf(ActionModel("bf.a"), ActionModel("sp.a"))))
    withContext(Dispatchers.EDT) {
      // Backend first: the frontend action sees one backend call, the one for bf.a.
      withAwaitActionContinuationHolder { executeBackendFirst("bf.a", event()) }
      assertEquals(listOf(1), frontendRuns)
      val speculative = (actionManager.getAction("sp.a") as BackendDelegatingAction).getFrontendAction()!!
      // Speculative: the frontend action runs before sp.a reaches the backend, so it too sees one
      // call. The backend still gets sp.a after bf.a.
      FrontendActionsFacade.getInstance(connection.session).executeSpeculative("sp.a", speculative, event())
    }
    assertEquals(listOf(1, 1), frontendRuns)
    assertEquals(listOf("bf.a", "sp.a"), connection.backend.performed.map { it.actionId })
  }

  @Test
  fun customComponentComesFromBackend() = runBlocking {
    updateMode(true, true)
    connection = connect(BackendTable(listOf(CustomComponentActionModel("cc.a"), CustomComponentActionModel("cc.none")), components = mapOf("cc.a" to "Hello")))
    // A bare project that holds the session in user data, as frontendProjectSession needs.
    val project = object : UserDataHolderBase(), Project {}
    project.frontendProjectSession = FrontendProjectSession(connection.session)
    val presentation = Presentation().apply { description = "tip" }
    val lifetime = LifetimeDefinition()
    // The backend's component carries its text, the presentation's description as its tooltip, and
    // an id built from the action id.
    val label = backendGetCustomComponentAsync("cc.a", presentation, "Toolbar", project, lifetime)!!.blockingGet(5, SECONDS) as JLabel
    assertEquals(listOf("Hello", "tip", "component:cc.a"), listOf(label.text, label.toolTipText, ComponentIdProviders.getComponentId(label)))
    // cc.none has no component in the table, so the future fails.
    assertThrows<IllegalStateException> { backendGetCustomComponentAsync("cc.none", presentation, "Toolbar", project, lifetime)!!.blockingGet(5, SECONDS) }

    val action = actionManager.getAction("cc.a") as BackendCustomComponentAction
    val addedOnEdt = CompletableFuture<Boolean>()
    // Made on the EDT, so the listener is there before the backend's component can come.
    val panel = withContext(Dispatchers.EDT) {
      // The panel comes back at once, and the backend's label is added to it later.
      action.createCustomComponent(presentation, "Toolbar", project, lifetime).apply {
        addContainerListener(object : ContainerAdapter() {
          override fun componentAdded(e: ContainerEvent) { addedOnEdt.complete(SwingUtilities.isEventDispatchThread()) }
        })
      }
    }
    // True only if the label was added on the EDT.
    assertTrue(addedOnEdt.get(5, SECONDS))
    assertEquals("Hello", (panel.getComponent(0) as JLabel).text)
    // With the patch engine off there is no backend component: the async call gives null and the
    // panel stays empty.
    updateMode(false, false)
    assertNull(backendGetCustomComponentAsync("cc.a", presentation, "Toolbar", project, lifetime))
    assertEquals(0, action.createCustomComponent(presentation, "Toolbar", project, lifetime).componentCount)
  }

  @Test
  fun editorActionWrapsFrontendHandler() = runBlocking {
    updateMode(true, true)
    frontendEditorAction("ed.bf")
    connection = connect(BackendTable(listOf(EditorActionModel("ed.bf", BackendFirst))))
    // A backend that answers later: the frontend handler waits for its answer.
    connection.backend.protocol.asyncActionsModel.performAction.set { delay(100); connection.backend.performed += it; RdPatch(RdPatchOperation.Put, emptyList()) }
    // Its result is not checked, since the frontend half runs in a coroutine after the delayed
    // answer.
    runEditorAction("ed.bf")
    // Polls until the frontend handler has written its mark.
    withTimeout(5000) { while (log.isEmpty()) delay(20) }
    // F1 means the frontend handler ran after the backend call was recorded.
    assertEquals("F1", "$log")
  }

  @Test
  fun editorCallStrategiesAndFallback() = runBlocking {
    updateMode(true, true)
    // ed.off gets a disabled frontend handler, and ed.backend has no frontend action at all.
    val strategies = mapOf("ed.fo" to FrontendOnly, "ed.bo" to BackendOnly, "ed.ff" to FrontendFirst, "ed.hint" to BackendWhenAvailableByHint, "ed.off" to FrontendOnly)
    strategies.keys.forEach { frontendEditorAction(it, enabled = it != "ed.off") }
    connection = connect(BackendTable(strategies.map { (id, strategy) -> EditorActionModel(id, strategy) } + EditorActionModel("ed.backend", FrontendOnly)))
    // In order: frontend only gives F0B0, backend only B1, frontend first F0B1, the hint while
    // connected B1, the disabled handler B1, and no frontend action B1.
    assertEquals(listOf("F0B0", "B1", "F0B1", "B1", "B1", "B1"), (strategies.keys + "ed.backend").map { runEditorAction(it) })
    // Ending the lifetime marks the protocol disconnected.
    connection.lifetime.terminate()
    // Now the hint runs the frontend handler. The backend count stays at the one earlier ed.hint
    // call.
    assertEquals("F1B1", runEditorAction("ed.hint"))
  }
}
