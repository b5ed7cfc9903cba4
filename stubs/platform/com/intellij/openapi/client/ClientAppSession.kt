// Stand-in for the host platform: a client's session with the application.
package com.intellij.openapi.client

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.serviceContainer.ComponentManagerImpl

interface ClientAppSession : ComponentManager

/** Its services are those declared with `client="all"`, made with the session as constructor argument. */
open class ClientAppSessionImpl : ComponentManagerImpl(), ClientAppSession {
  override val serviceImplementations: Map<String, String>
    get() = ApplicationManager.getApplication().plugins.clientServices

  override val constructorArguments: Array<Any> get() = arrayOf(this)
}
