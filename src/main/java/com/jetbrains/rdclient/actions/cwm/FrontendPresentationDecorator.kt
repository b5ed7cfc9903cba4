/*
 * Lets any number of extensions adjust a backend action's presentation: the companion's decorate
 * hands the same Presentation to every decorator registered on the presentationDecorator extension
 * point, in list order, so each one sees what the earlier ones changed.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Lets frontend code adjust the presentation that a backend action got from the backend.
 */
interface FrontendPresentationDecorator {
  fun decorate(backendActionId: String, action: AnAction, presentation: Presentation, place: String)

  companion object {
    private val EP_NAME = ExtensionPointName<FrontendPresentationDecorator>("com.jetbrains.rdclient.presentationDecorator")

    fun decorate(backendActionId: String, action: AnAction, presentation: Presentation, place: String) {
      EP_NAME.extensionList.forEach { it.decorate(backendActionId, action, presentation, place) }
    }
  }
}
