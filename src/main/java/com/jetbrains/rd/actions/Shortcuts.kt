package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

private const val NON_SHIFT_MODIFIERS =
  InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK or InputEvent.META_DOWN_MASK or InputEvent.ALT_GRAPH_DOWN_MASK

/**
 * A single keystroke that types an upper-case letter: the letter itself, or Shift with a letter key.
 */
fun Shortcut.isUpperLetter(): Boolean {
  if (this !is KeyboardShortcut || secondKeyStroke != null) return false
  val stroke = firstKeyStroke
  if (stroke.keyChar != KeyEvent.CHAR_UNDEFINED) return stroke.keyChar.isUpperCase()
  return stroke.keyCode in KeyEvent.VK_A..KeyEvent.VK_Z &&
         stroke.modifiers and InputEvent.SHIFT_DOWN_MASK != 0 &&
         stroke.modifiers and NON_SHIFT_MODIFIERS == 0
}
