package com.jetbrains.rdclient

import backend.BackendTable
import com.intellij.execution.ExecutorActionStatus
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionMenu
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior.*
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.*
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class InterceptorTest {
  companion object {
    init { updateMode(true, true) }
  }

  private class Fe(private val b: ActionRemoteBehavior? = null, private val on: Boolean = true) : AnAction(), ActionRemoteBehaviorSpecification {
    override fun getBehavior() = b
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = on }
    override fun actionPerformed(e: AnActionEvent) {}
  }

  private val am get() = ActionManager.getInstance()
  private fun <A : AnAction> reg(id: String, a: A) = a.also { (am as ActionRuntimeRegistrar).registerAction(id, it) }
  private fun ids(l: List<AnAction>) = l.map { ActionProvider.getId(it) }
  private fun expand(g: ActionGroup, ctx: DataContext, f: PresentationFactory = PresentationFactory(), place: String = "Menu") =
    runBlocking { Utils.expandActionGroupSuspend(g, f, ctx, place) }
  private fun choose(actions: List<AnAction>, ctx: DataContext) = runBlocking { Utils.runUpdateSessionForInputEvent(actions, ctx, "Keyboard") }

  @Test
  fun updateAppliesBackendPresentation() {
    val c = connect(BackendTable(
      listOf(GroupModel("I.upG")),
      presentations = mapOf(
        "I.upA" to PresentationModel(isEnabled = false, text = "A".repeat(45), executionStatus = ExecutorStatusModel.RUNNING, searchTag = "tag", secondaryText = "sec"),
        "I.upT" to PresentationModel(toggleableSelected = true),
        "I.upS" to PresentationModel(isPopupGroup = true, isAlwaysVisible = true, isHideGroupIfEmpty = true),
        "I.upH" to PresentationModel(isVisible = false)),
      children = mapOf("I.upG" to GroupIdAndChildrenModel("I.upG", listOf(ActionModel("I.upA"), ToggleActionModel("I.upT", false), GroupModel("I.upS"), ActionModel("I.upH")))),
      inlineActions = mapOf("I.upA" to listOf(ActionModel("I.upIn")))))
    val f = PresentationFactory()
    val r = expand(am.getAction("I.upG") as ActionGroup, c.context, f)
    assertEquals(listOf("I.upA", "I.upT", "I.upS"), ids(r))
    val (a, t, s) = r.map(f::getPresentation)
    assertFalse(a.isEnabled)
    assertEquals("A".repeat(39) + "…", a.text)
    assertEquals(ExecutorActionStatus.RUNNING, a.getClientProperty(ExecutorActionStatus.KEY))
    assertEquals(listOf("tag", "sec"), listOf(a.getClientProperty(ActionUtil.SEARCH_TAG), a.getClientProperty(ActionUtil.SECONDARY_TEXT)))
    assertEquals(listOf("I.upIn"), ids(a.getClientProperty(ActionUtil.INLINE_ACTIONS)!!))
    assertEquals(true, t.getClientProperty(Toggleable.SELECTED_KEY))
    assertTrue(s.isHideGroupIfEmpty && s.getClientProperty(ActionMenu.ALWAYS_VISIBLE) == true)
  }

  @Test
  fun expansionAsksOnceAndMergesBackendChildren() {
    val c = connect(BackendTable(listOf(ActionModel("I.exB0")),
      presentations = mapOf("I.exB0" to PresentationModel(), "I.exB1" to PresentationModel(text = "B1")),
      children = mapOf("I.ex" to GroupIdAndChildrenModel("I.ex", listOf(ActionModel("I.exB1"))))))
    val g = reg("I.ex", DefaultActionGroup(reg("I.exF", Fe()), am.getAction("I.exB0")!!))
    val f = PresentationFactory()
    assertEquals(listOf("I.exF", "I.exB0", "I.exB1"), ids(expand(g, c.context, f)))
    assertEquals(listOf("I.ex|I.exB0"), c.backend.expandRequests.map { it.actionId })
    assertEquals("B1", f.getPresentation(am.getAction("I.exB1")!!).text)
  }

  @Test
  fun shortcutTakesFirstEnabledInBackendOrder() {
    val s = listOf("I.s1", "I.s2", "I.s3")
    val c = connect(BackendTable(s.map { ActionModel(it) },
      presentations = mapOf("I.s1" to PresentationModel(), "I.s2" to PresentationModel(isEnabled = false), "I.s3" to PresentationModel()),
      promotionOrder = listOf("I.s2", "I.s3")))
    // The disabled frontend action gives no fast result, so the backend's answer decides.
    val r = choose(listOf(reg("I.sF", Fe(FrontendOnly, on = false))) + s.map { am.getAction(it)!! }, c.context)
    assertEquals("I.s3", ActionProvider.getId(r!!.action))
    assertEquals(listOf("I.sF") + s, c.backend.rearrangeRequests.single().actionIds)
  }

  @Test
  fun frontendActionIsChosenAtOnceAndCheckedAgainstBackend() {
    val c = connect(BackendTable(listOf(ActionModel("I.vB"), ActionModel("I.vC")),
      presentations = mapOf("I.vB" to PresentationModel(isEnabled = false), "I.vC" to PresentationModel(), "I.vF2" to PresentationModel()),
      promotionOrder = listOf("I.vB", "I.vF2")))
    val err = ByteArrayOutputStream()
    val stderr = System.err
    System.setErr(PrintStream(err, true))
    try {
      // The backend would pick I.vC over I.vF1, and I.vF2 after the disabled I.vB.
      for ((id, other) in listOf("I.vF1" to "I.vC", "I.vF2" to "I.vB")) {
        assertEquals(id, ActionProvider.getId(choose(listOf(reg(id, Fe(FrontendOnly)), am.getAction(other)!!), c.context)!!.action))
      }
      runBlocking { (c.session as ComponentManagerImpl).getCoroutineScope().coroutineContext.job.children.forEach { it.join() } }
    }
    finally {
      System.setErr(stderr)
    }
    assertEquals(2, c.backend.rearrangeRequests.size)
    val mismatches = err.toString().lines().filter { "mismatch" in it }
    assertEquals(1, mismatches.size, err.toString())
    assertTrue("I.vF1 (Frontend) != I.vC (Backend)" in mismatches[0], mismatches[0])
  }

  @Test
  fun frontendActionsFollowRemoteBehaviour() {
    val c = connect(BackendTable(listOf(ActionModel("I.rbB")), presentations = mapOf("I.rbB" to PresentationModel())))
    val ftb = reg("I.rbFtb", Fe(FrontendThenBackend, on = false))
    val kept = listOf(ftb, Fe(Duplicated), Fe(BackendThenFrontend), Fe(), am.getAction("I.rbB")!!)
    val f = PresentationFactory()
    assertEquals(kept, expand(DefaultActionGroup(Fe(BackendOnly), Fe(Disabled), *kept.toTypedArray()), c.context, f))
    // FrontendThenBackend adds its id to the backend's request, then runs its own update.
    assertFalse(f.getPresentation(ftb).isEnabled)
    assertEquals(listOf("I.rbB|I.rbFtb"), c.backend.expandRequests.map { it.actionId })
  }

  @Test
  fun withoutSessionBackendActionsStayDisabled() {
    connect(BackendTable(listOf(ActionModel("I.nsA")), presentations = mapOf("I.nsA" to PresentationModel())))
    val a = am.getAction("I.nsA")!!
    val f = PresentationFactory()
    assertEquals(listOf(a), expand(DefaultActionGroup(a), DataContext.EMPTY_CONTEXT, f))
    assertFalse(f.getPresentation(a).isEnabled)
    assertNull(choose(listOf(Fe()), DataContext.EMPTY_CONTEXT))
  }

  @Test
  fun goToActionAsksUpdateDirectly() {
    val c = connect(BackendTable(listOf(ActionModel("I.gt")), presentations = mapOf("I.gt" to PresentationModel(text = "expanded"))))
    val asked = CopyOnWriteArrayList<String>()
    c.backend.protocol.asyncActionsModel.update.set { asked += it.actionId; PresentationModel(text = "direct") }
    val a = am.getAction("I.gt")!!
    val f = PresentationFactory()
    expand(DefaultActionGroup(a), c.context, f, "GoToAction")
    assertEquals("direct", f.getPresentation(a).text)
    assertEquals(listOf("I.gt"), asked)
  }

  @Test
  fun fastPassNeedingNoBackendSendsNoRequest() {
    val c = connect(BackendTable(emptyList()))
    val frontendOnly = reg("I.fpG", object : DefaultActionGroup(Fe()), ActionRemoteBehaviorSpecification {
      var updates = 0
      override fun getBehavior() = FrontendOnly
      override fun update(e: AnActionEvent) { updates++ }
    })
    assertEquals(2, expand(DefaultActionGroup(Fe(), frontendOnly), c.context).size)
    assertEquals(emptyList<ActionUpdateRequest>(), c.backend.expandRequests)
    // A second pass would update the group again.
    assertEquals(1, frontendOnly.updates)
  }

  @Test
  fun mergePlacesChildrenByConstraints() {
    val c = connect(BackendTable(emptyList(),
      presentations = mapOf("I.moB1" to PresentationModel(), "I.moB2" to PresentationModel()),
      children = mapOf("I.mo" to GroupIdAndChildrenModel("I.mo", listOf(ActionModel("I.moB1"), ActionModel("I.moB2")),
        listOf(ActionConstraintModel(AnchorModel.Last), ActionConstraintModel(AnchorModel.Before, "I.moB1"))))))
    val g = reg("I.mo", DefaultActionGroup().apply {
      addAction(reg("I.moF1", Fe()), Constraints.LAST, am::getId)
      addAction(reg("I.moF2", Fe()), Constraints.FIRST, am::getId)
    })
    // F2 keeps its own FIRST; F1, anchored nowhere, goes before the backend child that follows it in the diff.
    assertEquals(listOf("I.moF2", "I.moB2", "I.moF1", "I.moB1"), ids(expand(g, c.context)))
  }

  // A frontend group under a dynamic id stays apart from the backend group of that id (kept by the frontend registrar), so the merge pairs them in a MergingGroup.
  private fun merged(tag: String, localOn: Boolean, remoteOn: Boolean): List<String?> {
    val dyn = "dynamic:I.$tag"
    val local = reg(dyn, object : DefaultActionGroup(reg("I.${tag}L", Fe())) {
      override fun update(e: AnActionEvent) { e.presentation.isEnabled = localOn }
    })
    val c = connect(BackendTable(emptyList(),
      presentations = mapOf(dyn to PresentationModel(isEnabled = remoteOn), "I.${tag}B" to PresentationModel()),
      children = mapOf("I.${tag}P" to GroupIdAndChildrenModel("I.${tag}P", listOf(GroupModel(dyn))),
        dyn to GroupIdAndChildrenModel(dyn, listOf(ActionModel("I.${tag}B"))))))
    return ids(expand(reg("I.${tag}P", DefaultActionGroup(local)), c.context))
  }

  @Test
  fun mergingGroupShowsChildrenOfTheEnabledSides() {
    assertEquals(listOf("I.m1L", "I.m1B"), merged("m1", true, true))
    assertEquals(listOf("I.m2B"), merged("m2", false, true))
    assertEquals(listOf("I.m3L", "I.m3B"), merged("m3", true, false))
    assertEquals(emptyList<String>(), merged("m4", false, false))
  }
}
