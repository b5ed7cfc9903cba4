/*
 * Builds a backend description with one popup group of three actions, connects a frontend app
 * session to it, and waits for the initial registration. It then expands the group as the frontend
 * sees it and prints each child's id, text and enabled state. Finally it runs "Example.Run" on the
 * EDT and prints what the backend recorded as performed, then ends the lifetime and the process.
 */
package example

import backend.BackendStandIn
import backend.BackendTable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionReferenceModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.KeymapShortcutsModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.ToggleActionModel
import com.jetbrains.rd.platform.util.FRONTEND_APP_SESSION
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.base.withAwaitActionContinuationHolder
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost
import com.jetbrains.rdclient.connection.connectAppSession
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The same id names the registered group, keys its entry in the children map and is looked up in
 * the ActionManager after registration.
 */
private const val GROUP = "Example.Tools"
private const val PLACE = "MainMenu"

fun main() {
  ApplicationManager.getApplication()

  // The stroke is given by key code, with keyChar CHAR_UNDEFINED, so it stands for Ctrl+R;
  // "$default" is escaped so Kotlin does not read it as a template.
  val runShortcut = KeymapShortcutsModel(
    "\$default",
    listOf(KeyboardShortcutModel(KeyStrokeModel(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK)))
  )
  val table = BackendTable(
    registrations = listOf(
      GroupModel(
        GROUP,
        listOf(
          ActionModel("Example.Build", "Build"),
          ActionModel("Example.Run", "Run", keymapShortcutsList = listOf(runShortcut)),
          ToggleActionModel("Example.Wrap", isSelected = true, text = "Soft Wrap")
        ),
        text = "Tools",
        popup = true
      )
    ),
    presentations = mapOf(
      "Example.Build" to PresentationModel(text = "Build Project", isEnabled = false),
      "Example.Run" to PresentationModel(text = "Run Application"),
      "Example.Wrap" to PresentationModel(text = "Soft Wrap", toggleableSelected = true)
    ),
    children = mapOf(GROUP to GroupIdAndChildrenModel(GROUP, listOf("Example.Build", "Example.Run", "Example.Wrap").map(::ActionReferenceModel)))
  )
  val lifetime = LifetimeDefinition()
  val backend = BackendStandIn(table, lifetime)
  val session = connectAppSession(lifetime, backend.protocol)

  runBlocking {
    // Registration must finish first: until then getAction(GROUP) can return null, and the cast on
    // the line below would throw.
    FrontendActionsRegistrationHost.getInstance().waitForInitialRegistration()
    val context = SimpleDataContext.getSimpleContext(FRONTEND_APP_SESSION, session)
    val factory = PresentationFactory()
    val group = ActionManager.getInstance().getAction(GROUP) as ActionGroup
    // Presentations are read back from this same factory, so it must be the one passed to the
    // expansion.
    val children = Utils.expandActionGroupSuspend(group, factory, context, PLACE)
    for (child in children) {
      val presentation = factory.getPresentation(child)
      println("${ActionProvider.getId(child)}: '${presentation.text}', enabled=${presentation.isEnabled}")
    }

    // first throws NoSuchElementException if the expansion did not yield "Example.Run".
    val run = children.first { ActionProvider.getId(it) == "Example.Run" }
    withContext(Dispatchers.EDT) {
      withAwaitActionContinuationHolder {
        // The context carries only the session, with no BACKEND_ACTION_CONTINUATION_KEY, so if the
        // run goes through executeOnBackend its continuation goes to the holder from
        // getActionContinuationHolder.
        run.actionPerformed(AnActionEvent(context, factory.getPresentation(run), PLACE, null))
      }
    }
    println("The backend ran: ${backend.performed.joinToString { "${it.actionId} at ${it.place}" }}")
  }
  // Ending the lifetime first tears down the session and the backend built on it; exitProcess then
  // stops the JVM even if other threads remain.
  lifetime.terminate()
  exitProcess(0)
}
