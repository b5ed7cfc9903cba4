// Stand-in for the host platform: the action an input event chose, and its event.
package com.intellij.openapi.keymap.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class UpdateResult(val action: AnAction, val event: AnActionEvent)
