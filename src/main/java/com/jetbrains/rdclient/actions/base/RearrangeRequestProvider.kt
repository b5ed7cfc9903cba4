/*
 * Builds a rearrange request from the stored place, the backend action IDs and a timestamp model
 * set taken from the data context.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

internal class RearrangeRequestProvider(
  private val place: String,
  private val context: DataContext,
  private val backendActionIds: List<String>
) : () -> AsyncActionRearrangeRequest {
  /**
   * A new request, with a new timestamp set, is built on every call rather than once at
   * construction.
   */
  override operator fun invoke(): AsyncActionRearrangeRequest {
    return AsyncActionRearrangeRequest(
      place,
      ActionTimestampModelProvider.createTimestampModelSet("", context, true),
      backendActionIds
    )

  }
}
