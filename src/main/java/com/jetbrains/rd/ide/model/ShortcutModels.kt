/*
 * Wire shapes of keymap shortcuts: a keymap name with its shortcuts, each shortcut being keyboard,
 * modifier gesture, mouse or pressure.
 */
package com.jetbrains.rd.ide.model

data class KeymapShortcutsModel(val keymapName: String, val shortcuts: List<ShortcutModel>)

sealed class ShortcutModel

/**
 * [keyChar] is `KeyEvent.CHAR_UNDEFINED` for a stroke given by [keyCode].
 */
data class KeyStrokeModel(val keyChar: Char, val keyCode: Int, val modifiers: Int, val onKeyRelease: Boolean = false)

/**
 * A null second stroke makes a single-stroke shortcut.
 */
data class KeyboardShortcutModel(val firstKeyStroke: KeyStrokeModel, val secondKeyStroke: KeyStrokeModel? = null) : ShortcutModel()

enum class KeyboardGestureActionModifierType { DOUBLE_CLICK, HOLD }

data class KeyboardModifierGestureShortcutModel(val type: KeyboardGestureActionModifierType, val stroke: KeyStrokeModel) : ShortcutModel()

data class MouseShortcutModel(val button: Int, val modifiers: Int, val clickCount: Int) : ShortcutModel()

data class PressureShortcutModel(val stage: Double) : ShortcutModel()
