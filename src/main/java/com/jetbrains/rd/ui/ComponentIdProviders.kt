/*
 * Maps backend control ids to the frontend components that show them, both ways: a client property
 * on the component and a weak-value map keyed by session and id.
 */
package com.jetbrains.rd.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.containers.CollectionFactory
import java.awt.Component
import javax.swing.JComponent

private const val CONTROL_ID = "rd.controlId"

/**
 * Ids of the frontend components that show backend controls, given where the frontend shows them.
 */
object ComponentIdProviders {
  /**
   * Weak values let unreferenced components drop out; keying by session keeps equal ids from
   * different sessions apart.
   */
  private val components = CollectionFactory.createConcurrentWeakValueMap<Pair<ClientAppSession, String>, Component> { }

  fun setComponentId(component: JComponent, controlId: String, session: ClientAppSession) {
    // Storing the id on the component lets getComponentId work without knowing the session.
    component.putClientProperty(CONTROL_ID, controlId)
    components[session to controlId] = component
  }

  fun getComponentId(component: Component?): String? = (component as? JComponent)?.getClientProperty(CONTROL_ID) as? String

  fun getComponentById(controlId: String, session: ClientAppSession): Component? = components[session to controlId]
}
