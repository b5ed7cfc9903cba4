// Stand-in for the host platform: a group as the user customised it, wrapping the original.
package com.intellij.ide.ui.customization

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionGroupWrapper

open class CustomisedActionGroup(delegate: ActionGroup) : ActionGroupWrapper(delegate)
