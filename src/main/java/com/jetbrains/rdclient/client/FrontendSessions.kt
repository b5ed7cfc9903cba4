/*
 * Links a frontend session to its protocol and to the projects it shows. FrontendAppSession holds
 * the protocol, and the protocol and isConnected extensions read it back through a cast. A project
 * keeps its FrontendProjectSession in user data.
 */
package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.protocol.Protocol
import com.jetbrains.rd.util.reactive.Property

/**
 * The frontend's session with one backend, over [protocol].
 */
class FrontendAppSession(val protocol: Protocol) : ClientAppSessionImpl()

/**
 * Throws ClassCastException on any other ClientAppSession.
 */
val ClientAppSession.protocol: Protocol
  get() = (this as FrontendAppSession).protocol

val ClientAppSession.isConnected: Property<Boolean>
  get() = protocol.connected

/**
 * A project that the frontend shows for the backend of [appSession].
 */
class FrontendProjectSession(val appSession: ClientAppSession)

private val FRONTEND_PROJECT_SESSION = Key.create<FrontendProjectSession>("FrontendProjectSession")

/**
 * Reading before any set fails with IllegalStateException.
 */
var Project.frontendProjectSession: FrontendProjectSession
  get() = checkNotNull(getUserData(FRONTEND_PROJECT_SESSION)) { "$this has no frontend session" }
  set(value) = putUserData(FRONTEND_PROJECT_SESSION, value)
