package com.jetbrains.rdclient.services

/**
 * Maps action ids between the two sides. Backend actions keep their ids on the frontend, so each
 * direction maps an id to itself.
 */
class RdActionsSupport {
  fun getBackendActionId(frontendActionId: String): String = frontendActionId

  fun getFrontendActionId(backendActionId: String): String = backendActionId
}
