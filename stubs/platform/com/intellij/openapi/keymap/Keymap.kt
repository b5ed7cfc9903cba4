// Stand-in for the host platform: keymaps, which bind shortcuts to action ids.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

class Keymap internal constructor(val name: String) {
  private val shortcuts = ConcurrentHashMap<String, List<Shortcut>>()

  fun getShortcuts(actionId: String): Array<Shortcut> = shortcuts[actionId].orEmpty().toTypedArray()

  /** An action has a shortcut at most once. */
  fun addShortcut(actionId: String, shortcut: Shortcut) {
    shortcuts.merge(actionId, listOf(shortcut)) { old, new -> if (shortcut in old) old else old + new }
  }

  fun removeShortcut(actionId: String, shortcut: Shortcut) {
    shortcuts.computeIfPresent(actionId) { _, old -> (old - shortcut).ifEmpty { null } }
  }
}

/** Knows the keymaps `$default` and `Emacs`. */
@Service
class KeymapManager private constructor() {
  val allKeymaps: Array<Keymap> = arrayOf(Keymap("\$default"), Keymap("Emacs"))

  fun getKeymap(name: String): Keymap? = allKeymaps.firstOrNull { it.name == name }

  companion object {
    fun getInstance(): KeymapManager = service<KeymapManager>()
  }
}
