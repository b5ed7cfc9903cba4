// Stand-in for the host platform: small action types, data keys and shortcuts.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import javax.swing.KeyStroke

/**
 * Only two threads here; the platform's enum also has the deprecated OLD_EDT.
 */
enum class ActionUpdateThread { BGT, EDT }

interface OverridingAction

/** What an action may ask of the update in progress. */
interface UpdateSession {
  fun presentation(action: AnAction): Presentation
  fun children(group: ActionGroup): List<AnAction>
}

interface Toggleable {
  companion object {
    val SELECTED_KEY: Key<Boolean> = Key.create("selected")

    fun setSelected(presentation: Presentation, selected: Boolean) = presentation.putClientProperty(SELECTED_KEY, selected)
  }
}

open class EmptyAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

class Separator private constructor(val text: String?) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    /**
     * Each call makes a new separator, even for null text; the platform returns its shared
     * separator instance when the text is empty.
     */
    fun create(text: String?): Separator = Separator(text)
  }
}

enum class Anchor { FIRST, LAST, BEFORE, AFTER }

class Constraints(val myAnchor: Anchor, val myRelativeToActionId: String?) {
  companion object {
    val FIRST = Constraints(Anchor.FIRST, null)
    val LAST = Constraints(Anchor.LAST, null)
  }
}

/** One key per name. */
class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
  }
}

object CommonDataKeys {
  val EDITOR: DataKey<Editor> = DataKey.create("editor")
  val CARET: DataKey<Caret> = DataKey.create("caret")
}

object PlatformDataKeys {
  val EDITOR: DataKey<Editor> = CommonDataKeys.EDITOR
  val CARET: DataKey<Caret> = CommonDataKeys.CARET
  val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}

/** Shortcuts compare by value. */
abstract class Shortcut

data class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut()

data class MouseShortcut(val button: Int, val modifiers: Int, val clickCount: Int) : Shortcut()

data class PressureShortcut(val stage: Double) : Shortcut()

data class KeyboardModifierGestureShortcut(val type: KeyboardGestureAction.ModifierType, val stroke: KeyStroke) : Shortcut() {
  companion object {
    fun newInstance(type: KeyboardGestureAction.ModifierType, stroke: KeyStroke): Shortcut = KeyboardModifierGestureShortcut(type, stroke)
  }
}

interface KeyboardGestureAction {
  enum class ModifierType { dblClick, hold }
}
