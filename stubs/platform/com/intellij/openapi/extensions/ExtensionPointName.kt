// Stand-in for the host platform: a named extension point, filled from plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T : Any>(val name: String) {
  /** One instance per declared implementation, created once per application. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = ApplicationManager.getApplication().extensions(name) as List<T>
}
