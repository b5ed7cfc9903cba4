/*
 * Sends the rearrange request to the backend over the session protocol, then compares the
 * backend's chosen action with the frontend's chosen action ID. Missing data at any step ends the
 * check quietly, without logging.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.keymap.impl.UpdateResult
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdclient.client.protocol

/**
 * Verifies that the action chosen in the frontend matches the first enabled action
 * of the last group in the backend's rearrange response, and logs an error on mismatch.
 */
internal suspend fun verifyChosenAction(session: ClientAppSession, request: AsyncActionRearrangeRequest, result: Any?, componentClass: String?) {
  val rearrangeResp = session.protocol.asyncActionsModel
    .rearrange
    .startSuspending(request) ?: return

  // Only the last child group is examined; a null or empty children list ends the check.
  val responseData = rearrangeResp.children?.lastOrNull() ?: return
  // The result must be an UpdateResult, or this cast throws.
  val updateResult = result as UpdateResult
  val backendChosenAction = responseData.children
    .filterIsInstance<ActionModelWithId>()
    .firstOrNull {
      // An action counts as enabled only if a presentation with its ID exists and reports
      // isEnabled true; the first such action in group order wins.
      rearrangeResp
        .presentations
        .firstOrNull { presentation -> presentation.id == it.actionId }
        ?.presentation
        ?.isEnabled == true
    }
    ?: return

  val frontendChosenActionId = ActionProvider.getId(updateResult.action, session)
  if (backendChosenAction.actionId != frontendChosenActionId) {
    LOG.error("Chosen actions mismatch: ${frontendChosenActionId} (Frontend) != ${backendChosenAction.actionId} (Backend), component=$componentClass")
  }
}
