/*
 * Presents a local and a remote action group as one group. If only one of them is enabled and
 * visible, its children are used alone. If both are, the host merges the remote group's expanded
 * children into the local ones.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rdclient.actions.base.AsyncActionGroupExpandResponseElement

internal class MergingGroup(val local: ActionGroup, val remote: ActionGroup, val host: FrontendActionsRegistrationHost) : ActionGroup() {

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // A null event throws here.
    val localEnabledAndVisible = e!!.updateSession.presentation(local).isEnabledAndVisible
    val remoteEnabledAndVisible = e.updateSession.presentation(remote).isEnabledAndVisible
    return when {
      !localEnabledAndVisible && !remoteEnabledAndVisible -> arrayOf()
      !remoteEnabledAndVisible -> e.updateSession.children(local).toTypedArray()
      !localEnabledAndVisible -> e.updateSession.children(remote).toTypedArray()
      else -> {
        val backendActionId = ActionProvider.getId(remote)

        val expandResponse = AsyncActionGroupExpandResponseElement.fromEvent(e)
        // If there is no expand response, or it has no entry whose id matches the remote group's
        // id, only the local children are returned.
        val backendChildren: GroupIdAndChildrenModel = expandResponse?.children?.firstOrNull {
          it.id == backendActionId
        } ?: return e.updateSession.children(local).toTypedArray()

        host.mergeChildren(local, e.updateSession.children(local).toTypedArray(), backendChildren)
      }
    }
  }
}
