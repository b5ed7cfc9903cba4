package com.jetbrains.rdclient

import backend.BackendTable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.KeyboardGestureAction
import com.intellij.openapi.actionSystem.KeyboardModifierGestureShortcut
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.MouseShortcut
import com.intellij.openapi.actionSystem.PressureShortcut
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.keymap.KeymapManager
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdclient.actions.base.*
import com.jetbrains.rdclient.actions.cwm.FrontendActionOverrideVetoer
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost
import com.jetbrains.rdclient.actions.cwm.FrontendRegistrar
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK
import java.awt.event.KeyEvent
import javax.swing.KeyStroke
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Vetoes every id that starts with "vetoed.". The keep test expects vetoed.action to stay the
 * frontend instance.
 */
class VetoedIds : FrontendActionOverrideVetoer {
  override fun vetoesOverride(actionId: String): Boolean = actionId.startsWith("vetoed.")
}

/**
 * A frontend action that does nothing. It reports the behavior it was given, and null by default.
 * It is open so that tests can add interfaces in anonymous subclasses.
 */
private open class FrontendAction(private val behavior: ActionRemoteBehavior? = null) : AnAction(), ActionRemoteBehaviorSpecification {
  override fun getBehavior(): ActionRemoteBehavior? = behavior
  override fun actionPerformed(e: AnActionEvent) {}
}

/**
 * The cast fails if the action manager is not an `ActionRuntimeRegistrar`.
 */
private val registry get() = ActionManager.getInstance() as ActionRuntimeRegistrar
/**
 * Throws if no action is registered under `id`.
 */
private fun action(id: String) = ActionManager.getInstance().getAction(id)!!
/**
 * No character is given, so the stroke is matched by key code and modifiers.
 */
private fun stroke(code: Int, modifiers: Int) = KeyStrokeModel(KeyEvent.CHAR_UNDEFINED, code, modifiers)

class RegistrationTest {
  @Test
  fun `a backend batch registers each kind of action with its shortcuts`() {
    updateMode(patchEngine = true, newUpdate = true)
    // A single Ctrl+R shortcut for the "$default" keymap.
    val shortcuts = listOf(KeymapShortcutsModel("\$default", listOf(KeyboardShortcutModel(stroke(KeyEvent.VK_R, CTRL_DOWN_MASK)))))
    val group = GroupModel(
      "job.group",
      listOf(ActionModel("job.plain", "Plain", keymapShortcutsList = shortcuts), SeparatorModel("s"), ActionReferenceModel("job.frontend"))
    )
    // Registered before connecting, so the backend's stub for job.frontend finds it and is
    // expected to leave it in place.
    registry.registerAction("job.frontend", FrontendAction())
    val connection = connect(BackendTable(listOf(
      group,
      ToggleActionModel("job.toggle", isSelected = true),
      EditorActionModel("job.editor", ActionCallStrategyKind.BackendOnly),
      CustomComponentActionModel("job.custom"),
      ActionStubModel("job.frontend")
    )))
    runBlocking { FrontendActionsRegistrationHost.getInstance().waitForInitialRegistration() }

    assertEquals("Plain", action("job.plain").templatePresentation.text)
    assertTrue(action("job.plain") is BackendDelegatingAction)
    assertTrue(action("job.group") is BackendActionGroup)
    // The toggle model's selected state is expected on the template presentation as a client
    // property.
    assertEquals(true, action("job.toggle").templatePresentation.getClientProperty(Toggleable.SELECTED_KEY))
    assertTrue(action("job.editor") is BackendDelegatingEditorAction)
    assertTrue(action("job.custom") is BackendCustomComponentAction)
    assertTrue(action("job.frontend") is FrontendAction)
    val keymap = KeymapManager.getInstance().getKeymap("\$default")!!
    // A single-stroke keyboard shortcut has a null second stroke.
    assertArrayEquals(arrayOf(KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_R, CTRL_DOWN_MASK), null)), keymap.getShortcuts("job.plain"))
    connection.lifetime.terminate()
  }

  @Test
  fun `existing frontend actions are kept or replaced by the keep and veto rules`() {
    updateMode(patchEngine = true, newUpdate = true)
    val plain = FrontendAction().apply { templatePresentation.text = "Frontend text" }
    val frontendOnly = FrontendAction(ActionRemoteBehavior.FrontendOnly)
    // Each entry stands for a rule that should keep the frontend instance: an empty stub, a
    // delegating override, FrontendOnly, FrontendThenBackend, and a vetoed id.
    val kept = mapOf(
      "keep.stub" to EmptyAction(),
      "keep.override" to object : FrontendAction(), IBackendDelegatingActionOverride {},
      "keep.frontendOnly" to frontendOnly,
      "keep.thenBackend" to FrontendAction(ActionRemoteBehavior.FrontendThenBackend),
      "vetoed.action" to FrontendAction()
    )
    kept.forEach { (id, action) -> registry.registerAction(id, action) }
    registry.registerAction("replace.plain", plain)
    // Both replace.frontendOnly and keep.frontendOnly say FrontendOnly. Only this one's model says
    // BackendOnly, and only this one is expected to be replaced.
    registry.registerAction("replace.frontendOnly", FrontendAction(ActionRemoteBehavior.FrontendOnly))
    val models = kept.keys.map { ActionModel(it) } +
                 ActionModel("replace.plain") +
                 ActionModel("replace.frontendOnly", remoteBehaviour = ActionBehaviourSpecificationModel.BackendOnly)
    connect(BackendTable(models)).lifetime.terminate()

    kept.forEach { (id, action) -> assertSame(action, action(id), id) }
    val replaced = action("replace.plain") as BackendDelegatingAction
    // The delegating action is expected to wrap the frontend action and copy its text.
    assertSame(plain, replaced.getFrontendAction())
    assertEquals("Frontend text", replaced.templatePresentation.text)
    assertTrue(action("replace.frontendOnly") is BackendDelegatingAction)
  }

  @Test
  fun `groups merge backend children by their constraints in both update modes`() {
    // The merge is first checked with `newUpdate` false. The second half repeats parts of it with
    // `newUpdate` true.
    updateMode(patchEngine = true, newUpdate = false)
    val a = FrontendAction()
    val b = FrontendAction()
    registry.registerAction("merge.a", a)
    registry.registerAction("merge.b", b)
    val frontendGroup = DefaultActionGroup(a, b)
    registry.registerAction("merge.group", frontendGroup)
    // merge.x must come right after merge.a. merge.y has no constraint.
    val after = ChildConstraintsModel("merge.x", ActionConstraintModel(AnchorModel.After, "merge.a"))
    connect(BackendTable(listOf(
      GroupModel("merge.group", listOf(ActionModel("merge.x"), ActionModel("merge.y")), actionConstraints = listOf(after)),
      GroupModel("merge.newGroup", listOf(ActionReferenceModel("merge.b")), inlinesInfo = InlineActionsInfo(listOf(ActionModel("merge.inline")), null))
    ))).lifetime.terminate()

    assertSame(frontendGroup, action("merge.group"))
    val ids = frontendGroup.getChildren(null).map { ActionManager.getInstance().getId(it) }
    // merge.x goes in after merge.a, and the unconstrained merge.y goes after the frontend
    // children, which gives a, x, b, y.
    assertEquals(listOf("merge.a", "merge.x", "merge.b", "merge.y"), ids)
    val newGroup = action("merge.newGroup") as DefaultActionGroup
    // A reference in a new backend group resolves to the registered frontend instance `b`.
    assertArrayEquals(arrayOf<AnAction>(b), newGroup.getChildren(null))
    // The inline actions are expected on the group's presentation under `INLINE_ACTIONS`.
    assertEquals(listOf(action("merge.inline")), newGroup.templatePresentation.getClientProperty(ActionUtil.INLINE_ACTIONS))

    updateMode(patchEngine = true, newUpdate = true)
    registry.registerAction("merge.backendOnly", object : DefaultActionGroup(), ActionRemoteBehaviorSpecification {
      override fun getBehavior() = ActionRemoteBehavior.BackendOnly
    })
    connect(BackendTable(listOf(GroupModel("merge.group"), GroupModel("merge.backendOnly")))).lifetime.terminate()
    assertSame(frontendGroup, action("merge.group"))
    // The frontend group named merge.group is kept. A frontend group that declares BackendOnly is
    // expected to become a `BackendActionGroup`.
    assertTrue(action("merge.backendOnly") is BackendActionGroup)
  }

  @Test
  fun `shortcuts convert from each protocol kind, keep existing ones and drop upper letters`() {
    updateMode(patchEngine = true, newUpdate = true)
    val keymap = KeymapManager.getInstance().getKeymap("\$default")!!
    val emacs = KeymapManager.getInstance().getKeymap("Emacs")!!
    // Added before connecting, so the test can check that the backend's Emacs shortcuts do not
    // replace it.
    val existing = MouseShortcut(1, 0, 2)
    emacs.addShortcut("keys.kept", existing)
    val shiftA = KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_A, SHIFT_DOWN_MASK), null)
    emacs.addShortcut("keys.all", shiftA)
    val all = listOf(
      KeyboardShortcutModel(stroke(KeyEvent.VK_K, CTRL_DOWN_MASK), KeyStrokeModel('x', 0, 0)),
      KeyboardModifierGestureShortcutModel(KeyboardGestureActionModifierType.HOLD, stroke(KeyEvent.VK_CONTROL, CTRL_DOWN_MASK)),
      MouseShortcutModel(3, 0, 1),
      PressureShortcutModel(1.5),
      KeyboardShortcutModel(KeyStrokeModel('Q', 0, 0))
    )
    connect(BackendTable(listOf(
      ActionModel("keys.all", keymapShortcutsList = listOf(KeymapShortcutsModel("\$default", all), KeymapShortcutsModel("unknown", all))),
      ActionModel("keys.kept", keymapShortcutsList = listOf(KeymapShortcutsModel("Emacs", all)))
    ))).lifetime.terminate()

    assertEquals(listOf(
      KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_K, CTRL_DOWN_MASK), KeyStroke.getKeyStroke('x', 0)),
      KeyboardModifierGestureShortcut.newInstance(KeyboardGestureAction.ModifierType.hold, KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, CTRL_DOWN_MASK)),
      MouseShortcut(3, 0, 1),
      PressureShortcut(1.5)
    ), keymap.getShortcuts("keys.all").toList())
    // Emacs held Shift+A for keys.all before the connection. It is expected to hold none
    // afterward.
    assertEquals(0, emacs.getShortcuts("keys.all").size)
    // keys.kept already had a shortcut in Emacs, so only that shortcut is expected to remain.
    assertEquals(listOf(existing), emacs.getShortcuts("keys.kept").toList())
  }

  @Test
  fun `dynamic-id registrations and collections are drained once`() {
    val registrar = FrontendRegistrar(registry)
    var dynamic: AnAction? = FrontendAction()
    registrar.registerAction("dynamic:one", dynamic!!)
    registrar.registerAction("static.one", FrontendAction())
    // Only the id with the "dynamic:" prefix is reported, and one drain returns it.
    assertEquals(ActionRegistrationUpdate(listOf("dynamic:one"), emptyList()), registrar.drainDynamicActionUpdates())
    // A second drain with nothing new returns null.
    assertNull(registrar.drainDynamicActionUpdates())
    assertNotNull(action("static.one"))

    // Clearing the local reference lets the action be collected. The test then expects
    // `dynamic:one` to be reported as removed.
    dynamic = null
    val deadline = System.currentTimeMillis() + 5_000
    var update: ActionRegistrationUpdate? = null
    // Collection timing is not fixed, so the test forces GC and polls every 50 ms for up to 5
    // seconds.
    while (update == null && System.currentTimeMillis() < deadline) {
      System.gc()
      Thread.sleep(50)
      update = registrar.drainDynamicActionUpdates()
    }
    assertEquals(ActionRegistrationUpdate(emptyList(), listOf("dynamic:one")), update)
  }

  @Test
  fun `dynamic-id registrations racing a drain are all reported`() = repeat(5) {
    val registrar = FrontendRegistrar(registry)
    val actions = List(50_000) { FrontendAction() }
    val reported = HashSet<String>()
    // Writer `w` registers every fourth index starting at `w`. For example, writer 1 registers
    // dynamic:1, dynamic:5 and so on, so the four writers cover all 50,000 ids with no overlap.
    val writers = List(4) { w -> thread { for (i in w until actions.size step 4) registrar.registerAction("dynamic:$i", actions[i]) } }
    // Drains keep running while any writer is alive, so registrations race the drains.
    while (writers.any { it.isAlive }) registrar.drainDynamicActionUpdates()?.let { reported += it.added }
    // One last drain picks up ids registered after the loop's last drain.
    registrar.drainDynamicActionUpdates()?.let { reported += it.added }
    // A set counts each id once, so equal sizes mean every id was reported at least once.
    assertEquals(actions.size, reported.size)
  }

  @Test
  fun `dynamic-id actions reach the backend in the next sync`() {
    updateMode(patchEngine = true, newUpdate = true)
    // Registering this id through the backend batch should make the frontend list it in a later
    // sync.
    val connection = connect(BackendTable(listOf(ActionModel("dynamic:synced"))))
    val deadline = System.currentTimeMillis() + 15_000
    while (connection.backend.syncUpdates.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(connection.backend.syncUpdates.any { "dynamic:synced" in it.added })
    connection.lifetime.terminate()
  }
}
