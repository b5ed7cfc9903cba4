package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.jetbrains.rd.ide.model.ActionTimestampModelSet
import com.jetbrains.rd.ide.model.ActionUpdateRequest
import com.jetbrains.rd.ui.ComponentIdProviders

/**
 * Tells presentation factories apart, so the backend can keep what it answered for each.
 */
val PresentationFactory.id: String
  get() = Integer.toHexString(System.identityHashCode(this))

object ActionTimestampModelProvider {
  /**
   * What the backend needs to know of [context]: with [withContextComponent], the control id of its
   * component.
   */
  fun createTimestampModelSet(actionId: String, context: DataContext, withContextComponent: Boolean): ActionTimestampModelSet {
    val component = if (withContextComponent) PlatformDataKeys.CONTEXT_COMPONENT.getData(context) else null
    return ActionTimestampModelSet(actionId, ComponentIdProviders.getComponentId(component))
  }
}

fun createActionUpdateRequest(
  backendActionId: String,
  place: String,
  context: DataContext,
  isToolbarAction: Boolean,
  presentationFactoryId: String?
): ActionUpdateRequest = ActionUpdateRequest(
  backendActionId,
  place,
  ActionTimestampModelProvider.createTimestampModelSet(backendActionId, context, false),
  isToolbarAction,
  presentationFactoryId
)
