// Stand-in for the host platform: feature flags, read from Java system properties.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
