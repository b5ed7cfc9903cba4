/*
 * Tests how the frontend's update machinery mixes backend actions into its own. Groups are
 * expanded with Utils.expandActionGroupSuspend and shortcut choices are made with
 * Utils.runUpdateSessionForInputEvent, each against a connection to a BackendStandIn. The tests
 * then read the backend's expandRequests and rearrangeRequests to see what was asked.
 * FrontendAction gives each test an action with a chosen remote behaviour and enabled state. The
 * registry flags are set once when the companion loads, and every test connects its own session.
 */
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
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class InterceptorTest {
  companion object {
    /**
     * Runs when the class is first used, before any test connects.
     */
    init { updateMode(true, true) }
  }

  private class FrontendAction(private val behavior: ActionRemoteBehavior? = null, private val enabled: Boolean = true) : AnAction(), ActionRemoteBehaviorSpecification {
    override fun getBehavior() = behavior
    /**
     * Only isEnabled is set, so visibility and text keep their defaults.
     */
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = enabled }
    override fun actionPerformed(e: AnActionEvent) {}
  }

  private val actionManager get() = ActionManager.getInstance()
  /**
   * Registers the action under id and returns it, so it can be nested straight into a group.
   */
  private fun <A : AnAction> register(id: String, action: A) = action.also { (actionManager as ActionRuntimeRegistrar).registerAction(id, it) }
  private fun ids(actions: List<AnAction>) = actions.map { ActionProvider.getId(it) }
  /**
   * Returns the visible children after one update session, and factory keeps their presentations
   * for the checks.
   */
  private fun expand(group: ActionGroup, context: DataContext, factory: PresentationFactory = PresentationFactory(), place: String = "Menu") =
    runBlocking { Utils.expandActionGroupSuspend(group, factory, context, place) }
  /**
   * Returns the action that a Keyboard event would run among actions, or null.
   */
  private fun choose(actions: List<AnAction>, context: DataContext) = runBlocking { Utils.runUpdateSessionForInputEvent(actions, context, "Keyboard") }

  /**
   * Backend presentation fields land on the frontend presentation of each child of I.upG.
   */
  @Test
  fun updateAppliesBackendPresentation() {
    val connection = connect(BackendTable(
      listOf(GroupModel("I.upG")),
      presentations = mapOf(
        "I.upA" to PresentationModel(isEnabled = false, text = "A".repeat(45), executionStatus = ExecutorStatusModel.RUNNING, searchTag = "tag", secondaryText = "sec"),
        "I.upT" to PresentationModel(toggleableSelected = true),
        "I.upS" to PresentationModel(isPopupGroup = true, isAlwaysVisible = true, isHideGroupIfEmpty = true),
        "I.upH" to PresentationModel(isVisible = false)),
      children = mapOf("I.upG" to GroupIdAndChildrenModel("I.upG", listOf(ActionModel("I.upA"), ToggleActionModel("I.upT", false), GroupModel("I.upS"), ActionModel("I.upH")))),
      inlineActions = mapOf("I.upA" to listOf(ActionModel("I.upIn")))))
    val factory = PresentationFactory()
    // I.upH is dropped because its presentation is invisible, and the others keep the backend's
    // order.
    val children = expand(actionManager.getAction("I.upG") as ActionGroup, connection.context, factory)
    assertEquals(listOf("I.upA", "I.upT", "I.upS"), ids(children))
    val (plain, toggle, subGroup) = children.map(factory::getPresentation)
    assertFalse(plain.isEnabled)
    // 45 characters are cut to 39 and an ellipsis.
    assertEquals("A".repeat(39) + "…", plain.text)
    // The backend's execution status, search tag and secondary text arrive as client properties.
    assertEquals(ExecutorActionStatus.RUNNING, plain.getClientProperty(ExecutorActionStatus.KEY))
    assertEquals(listOf("tag", "sec"), listOf(plain.getClientProperty(ActionUtil.SEARCH_TAG), plain.getClientProperty(ActionUtil.SECONDARY_TEXT)))
    // Inline actions come back as actions resolved from their ids.
    assertEquals(listOf("I.upIn"), ids(plain.getClientProperty(ActionUtil.INLINE_ACTIONS)!!))
    assertEquals(true, toggle.getClientProperty(Toggleable.SELECTED_KEY))
    // The sub-group keeps both hide-if-empty and always-visible.
    assertTrue(subGroup.isHideGroupIfEmpty && subGroup.getClientProperty(ActionMenu.ALWAYS_VISIBLE) == true)
  }

  @Test
  fun expansionAsksOnceAndMergesBackendChildren() {
    val connection = connect(BackendTable(listOf(ActionModel("I.exB0")),
      presentations = mapOf("I.exB0" to PresentationModel(), "I.exB1" to PresentationModel(text = "B1"), "I.exS" to PresentationModel(), "I.exS1" to PresentationModel(text = "S1")),
      children = mapOf("I.ex" to GroupIdAndChildrenModel("I.ex", listOf(ActionModel("I.exB1"), GroupModel("I.exS"))),
        "I.exS" to GroupIdAndChildrenModel("I.exS", listOf(ActionModel("I.exS1"))))))
    // A frontend group holding a frontend action and one backend action. The backend adds I.exB1
    // and the group I.exS under the same id.
    val group = register("I.ex", DefaultActionGroup(register("I.exF", FrontendAction()), actionManager.getAction("I.exB0")!!))
    val factory = PresentationFactory()
    // The backend's one answer covers the nested non-popup group, which the host shows in place.
    val warnings = stderrOf { assertEquals(listOf("I.exF", "I.exB0", "I.exB1", "I.exS1"), ids(expand(group, connection.context, factory))) }
    // No Non-cached warning, because every child's presentation came from the one answer.
    assertFalse("Non-cached" in warnings, warnings)
    // The request id is the group id joined by | to the backend child already in it. I.exS needs
    // no request of its own.
    assertEquals(listOf("I.ex|I.exB0"), connection.backend.expandRequests.map { it.actionId })
    // Presentations of the backend's children, the nested one included, are filled from that
    // answer.
    assertEquals(listOf("B1", "S1"), listOf("I.exB1", "I.exS1").map { factory.getPresentation(actionManager.getAction(it)!!).text })
  }

  /**
   * The shortcut is resolved between a disabled frontend action and three backend ones.
   */
  @Test
  fun shortcutTakesFirstEnabledInBackendOrder() {
    val backendIds = listOf("I.s1", "I.s2", "I.s3")
    val connection = connect(BackendTable(backendIds.map { ActionModel(it) },
      presentations = mapOf("I.s1" to PresentationModel(), "I.s2" to PresentationModel(isEnabled = false), "I.s3" to PresentationModel()),
      promotionOrder = listOf("I.s2", "I.s3")))
    // The disabled frontend action gives no fast result, so the backend's answer decides.
    val result = choose(listOf(register("I.sF", FrontendAction(FrontendOnly, enabled = false))) + backendIds.map { actionManager.getAction(it)!! }, connection.context)
    // I.s2 leads the promotion order but is disabled, so I.s3 wins over I.s1.
    assertEquals("I.s3", ActionProvider.getId(result!!.action))
    // One rearrange request carries every candidate id, with the frontend one first.
    assertEquals(listOf("I.sF") + backendIds, connection.backend.rearrangeRequests.single().actionIds)
  }

  /**
   * A frontend action wins at once, and a later backend check logs a mismatch when the backend
   * would pick another.
   */
  @Test
  fun frontendActionIsChosenAtOnceAndCheckedAgainstBackend() {
    val connection = connect(BackendTable(listOf(ActionModel("I.vB"), ActionModel("I.vC")),
      presentations = mapOf("I.vB" to PresentationModel(isEnabled = false), "I.vC" to PresentationModel(), "I.vF2" to PresentationModel()),
      promotionOrder = listOf("I.vB", "I.vF2")))
    val errors = stderrOf {
      // The backend would pick I.vC over I.vF1, and I.vF2 after the disabled I.vB.
      for ((id, other) in listOf("I.vF1" to "I.vC", "I.vF2" to "I.vB")) {
        // Each frontend action is returned at once, whatever the backend would choose.
        assertEquals(id, ActionProvider.getId(choose(listOf(register(id, FrontendAction(FrontendOnly)), actionManager.getAction(other)!!), connection.context)!!.action))
      }
      // Waits for the session's coroutines, where the backend checks run, so their errors land in
      // the captured stream.
      runBlocking { (connection.session as ComponentManagerImpl).getCoroutineScope().coroutineContext.job.children.forEach { it.join() } }
    }
    // One rearrange request per choice.
    assertEquals(2, connection.backend.rearrangeRequests.size)
    val mismatches = errors.lines().filter { "mismatch" in it }
    assertEquals(1, mismatches.size, errors)
    // Only the first pair disagrees. The second agrees because I.vB is disabled and I.vF2 comes
    // next.
    assertTrue("I.vF1 (Frontend) != I.vC (Backend)" in mismatches[0], mismatches[0])
  }

  @Test
  fun frontendActionsFollowRemoteBehaviour() {
    val connection = connect(BackendTable(listOf(ActionModel("I.rbB")), presentations = mapOf("I.rbB" to PresentationModel())))
    val frontendThenBackend = register("I.rbFtb", FrontendAction(FrontendThenBackend, enabled = false))
    // The expected result: the registered FrontendThenBackend action, Duplicated,
    // BackendThenFrontend, one without a behaviour, and the backend action.
    val kept = listOf(frontendThenBackend, FrontendAction(Duplicated), FrontendAction(BackendThenFrontend), FrontendAction(), actionManager.getAction("I.rbB")!!)
    val factory = PresentationFactory()
    // BackendOnly and Disabled frontend actions are dropped from the expansion, and the rest keep
    // their order.
    assertEquals(kept, expand(DefaultActionGroup(FrontendAction(BackendOnly), FrontendAction(Disabled), *kept.toTypedArray()), connection.context, factory))
    // FrontendThenBackend adds its id to the backend's request, then runs its own update.
    assertFalse(factory.getPresentation(frontendThenBackend).isEnabled)
    // The request carries the backend child and the id of the registered FrontendThenBackend
    // action. The other frontend actions are not in it.
    assertEquals(listOf("I.rbB|I.rbFtb"), connection.backend.expandRequests.map { it.actionId })
  }

  @Test
  fun withoutSessionBackendActionsStayDisabled() {
    // Connects only to register I.nsA. The checks use an empty context.
    connect(BackendTable(listOf(ActionModel("I.nsA")), presentations = mapOf("I.nsA" to PresentationModel())))
    val action = actionManager.getAction("I.nsA")!!
    val factory = PresentationFactory()
    assertEquals(listOf(action), expand(DefaultActionGroup(action), DataContext.EMPTY_CONTEXT, factory))
    // The action is kept in the expansion but stays disabled without a session.
    assertFalse(factory.getPresentation(action).isEnabled)
    // Nothing is chosen, not even the enabled frontend action.
    assertNull(choose(listOf(FrontendAction()), DataContext.EMPTY_CONTEXT))
  }

  @Test
  fun goToActionAsksUpdateDirectly() {
    val connection = connect(BackendTable(listOf(ActionModel("I.gt")), presentations = mapOf("I.gt" to PresentationModel(text = "expanded"))))
    val asked = CopyOnWriteArrayList<String>()
    // Replaces the backend's update handler so that it records the ids it is asked for and answers
    // with the text direct.
    connection.backend.protocol.asyncActionsModel.update.set { asked += it.actionId; PresentationModel(text = "direct") }
    val action = actionManager.getAction("I.gt")!!
    val factory = PresentationFactory()
    expand(DefaultActionGroup(action), connection.context, factory, "GoToAction")
    // At GoToAction the text comes from the direct update, not from the table's presentations.
    assertEquals("direct", factory.getPresentation(action).text)
    assertEquals(listOf("I.gt"), asked)
  }

  @Test
  fun fastPassNeedingNoBackendSendsNoRequest() {
    val connection = connect(BackendTable(emptyList()))
    // A FrontendOnly group that counts its updates.
    val frontendOnly = register("I.fpG", object : DefaultActionGroup(FrontendAction()), ActionRemoteBehaviorSpecification {
      var updates = 0
      override fun getBehavior() = FrontendOnly
      override fun update(e: AnActionEvent) { updates++ }
    })
    assertEquals(2, expand(DefaultActionGroup(FrontendAction(), frontendOnly), connection.context).size)
    // Nothing needed the backend, so no expand request was sent.
    assertEquals(emptyList<ActionUpdateRequest>(), connection.backend.expandRequests)
    // A second pass would update the group again.
    assertEquals(1, frontendOnly.updates)
  }

  @Test
  fun mergePlacesChildrenByConstraints() {
    val connection = connect(BackendTable(emptyList(),
      presentations = mapOf("I.moB1" to PresentationModel(), "I.moB2" to PresentationModel()),
      children = mapOf("I.mo" to GroupIdAndChildrenModel("I.mo", listOf(ActionModel("I.moB1"), ActionModel("I.moB2")),
        listOf(ActionConstraintModel(AnchorModel.Last), ActionConstraintModel(AnchorModel.Before, "I.moB1"))))))
    // F1 asks for LAST and F2 for FIRST. The backend wants B1 last and B2 before B1.
    val group = register("I.mo", DefaultActionGroup().apply {
      addAction(register("I.moF1", FrontendAction()), Constraints.LAST, actionManager::getId)
      addAction(register("I.moF2", FrontendAction()), Constraints.FIRST, actionManager::getId)
    })
    // F2 keeps its own FIRST; F1, anchored nowhere, goes before the backend child that follows it in the diff.
    assertEquals(listOf("I.moF2", "I.moB2", "I.moF1", "I.moB1"), ids(expand(group, connection.context)))
  }

  // A frontend group under a dynamic id stays apart from the backend group of that id (kept by the frontend registrar), so the merge pairs them in a MergingGroup.
  private fun merged(tag: String, localOn: Boolean, remoteOn: Boolean): List<String?> {
    val dynamicId = "dynamic:I.$tag"
    // The local group holds one frontend action and is enabled only when localOn is true.
    val local = register(dynamicId, object : DefaultActionGroup(register("I.${tag}L", FrontendAction())) {
      override fun update(e: AnActionEvent) { e.presentation.isEnabled = localOn }
    })
    // The backend gives the parent its group under dynamicId, enabled according to remoteOn, with
    // one backend child.
    val connection = connect(BackendTable(emptyList(),
      presentations = mapOf(dynamicId to PresentationModel(isEnabled = remoteOn), "I.${tag}B" to PresentationModel()),
      children = mapOf("I.${tag}P" to GroupIdAndChildrenModel("I.${tag}P", listOf(GroupModel(dynamicId))),
        dynamicId to GroupIdAndChildrenModel(dynamicId, listOf(ActionModel("I.${tag}B"))))))
    // Expands the frontend parent, which holds only the local group, and returns the visible ids.
    return ids(expand(register("I.${tag}P", DefaultActionGroup(local)), connection.context))
  }

  @Test
  fun mergingGroupShowsChildrenOfTheEnabledSides() {
    // Both sides enabled: the local child comes first, then the backend's.
    assertEquals(listOf("I.m1L", "I.m1B"), merged("m1", true, true))
    // A disabled side drops its children: m2 keeps the backend child and m3 keeps the local one.
    assertEquals(listOf("I.m2B"), merged("m2", false, true))
    assertEquals(listOf("I.m3L", "I.m3B"), merged("m3", true, false))
    // With both sides disabled nothing is left.
    assertEquals(emptyList<String>(), merged("m4", false, false))
  }
}
