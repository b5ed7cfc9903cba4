package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientAppSession

val FRONTEND_APP_SESSION: DataKey<ClientAppSession> = DataKey.create("FRONTEND_APP_SESSION")

/**
 * The session of the backend that the context's component is connected to, or null.
 */
val DataContext.frontendAppSession: ClientAppSession?
  get() = FRONTEND_APP_SESSION.getData(this)
