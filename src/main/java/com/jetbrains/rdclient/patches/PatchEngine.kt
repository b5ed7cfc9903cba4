/*
 * Reads the registry flag that switches the patch engine on.
 */
package com.jetbrains.rdclient.patches

import com.intellij.openapi.util.registry.Registry

fun isPatchEngineEnabled(): Boolean = Registry.`is`("rdct.patch.engine")
