package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Shows a component that the backend builds. The panel stays empty until the backend answers, and
 * with the patch engine off.
 */
class BackendCustomComponentAction(id: String, oldAction: AnAction?, isDumbAware: Boolean) :
  BackendDelegatingAction(id, oldAction, null, null, isDumbAware) {

  fun createCustomComponent(presentation: Presentation, place: String, project: Project, lifetime: Lifetime): JComponent {
    val panel = JPanel(BorderLayout())
    backendGetCustomComponentAsync(backendActionId, presentation, place, project, lifetime)?.onSuccess {
      panel.add(it)
      panel.revalidate()
    }
    return panel
  }
}
