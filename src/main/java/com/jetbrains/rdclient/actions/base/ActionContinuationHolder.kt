package com.jetbrains.rdclient.actions.base

import kotlinx.coroutines.Deferred

/**
 * Filled by the run of a backend action with what completes once the backend has run it.
 */
class ActionContinuationHolder {
  @Volatile
  var continuation: Deferred<Unit>? = null
}
