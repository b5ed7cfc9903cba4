// Stand-in for the host platform: run executors' names and the status a run action shows.
package com.intellij.execution

import com.intellij.openapi.util.Key

interface Executor {
  companion object {
    private const val MAX_NAME_LENGTH = 40

    /** A name longer than 40 characters is cut to 39 and ends with an ellipsis. */
    fun shortenNameIfNeeded(name: String): String =
      if (name.length > MAX_NAME_LENGTH) name.take(MAX_NAME_LENGTH - 1) + "…" else name
  }
}

enum class ExecutorActionStatus {
  NORMAL, LOADING, RUNNING;

  companion object {
    val KEY: Key<ExecutorActionStatus> = Key.create("ExecutorActionStatus")
  }
}
