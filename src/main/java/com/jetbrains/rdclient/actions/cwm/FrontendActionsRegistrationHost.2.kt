package com.jetbrains.rdclient.actions.cwm

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.util.diff.Diff
import com.intellij.util.diff.FilesTooBigForDiffException
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.ActionConstraintModel
import com.jetbrains.rd.ide.model.AnchorModel
import com.jetbrains.rd.ide.model.GroupKind
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.InlineActionsInfo
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.actions.base.BackendActionGroup
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.actions.base.FrontendActionUpdateInterceptor
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.actions.base.backendAsyncGetChildren
import com.jetbrains.rdclient.actions.base.backendAsyncUpdatePresentation
import com.jetbrains.rdclient.services.RdActionsSupport

internal val LOG = logger<FrontendActionsRegistrationHost>()

/**
 * Pause between syncs of dynamic action registrations, in milliseconds (10 s).
 */
private const val DYNAMIC_ACTIONS_SYNC_INTERVAL = 10_000L

/**
 * A null specification maps to null, so callers can tell a missing behaviour from an explicit one.
 */
internal fun ActionBehaviourSpecificationModel?.toBehavior(): ActionRemoteBehavior? = when (this) {
  null -> null
  ActionBehaviourSpecificationModel.FrontendOnly -> ActionRemoteBehavior.FrontendOnly
  ActionBehaviourSpecificationModel.FrontendThenBackend -> ActionRemoteBehavior.FrontendThenBackend
  ActionBehaviourSpecificationModel.BackendOnly -> ActionRemoteBehavior.BackendOnly
  ActionBehaviourSpecificationModel.BackendThenFrontend -> ActionRemoteBehavior.BackendThenFrontend
  ActionBehaviourSpecificationModel.Duplicated -> ActionRemoteBehavior.Duplicated
  ActionBehaviourSpecificationModel.Disabled -> ActionRemoteBehavior.Disabled
}

fun ActionConstraintModel.toConstraints(): Constraints = Constraints(anchor.toAnchor(), relativeToActionId)

fun AnchorModel.toAnchor(): Anchor = when (this) {
  AnchorModel.First -> Anchor.FIRST
  AnchorModel.Last -> Anchor.LAST
  AnchorModel.Before -> Anchor.BEFORE
  AnchorModel.After -> Anchor.AFTER
}

/**
 * Merges newChildren into oldGroup in place. Only backend children are ever removed, so children
 * added on the frontend survive a refresh.
 */
internal fun insertNewChildren(
  oldGroup: DefaultActionGroup,
  newChildren: Array<AnAction>,
  idToConstraint: Map<String, ActionConstraintModel>,
  backend: RdActionsSupport,
  actionRegistrar: ActionRuntimeRegistrar
) {
  // drop backend children that are no longer present
  oldGroup.getChildren(null).asSequence()
    .filter { !newChildren.contains(it) }
    .filter { it is BackendActionTrait }
    .forEach { oldGroup.remove(it, actionRegistrar.getId(it)) }

  // Re-read after the removals so the diff indexes match the group as it now stands.
  val oldChildren = oldGroup.getChildren(null)
  try {
    var change = Diff.buildChanges(oldChildren, newChildren)
    while (change != null) {
      if (change.inserted > 0) {
        val start0 = change.line0
        val size0 = oldChildren.size
        // Without a usable backend constraint, an inserted run goes before the old child it
        // precedes in the diff. For example, old [A, B] and new [A, X, B] give line0 = 1, so X
        // goes before B.
        val constraintsFallback = if (start0 < size0) {
          val relativeToActionId = actionRegistrar.getId(oldChildren[start0])
          Constraints(Anchor.BEFORE, relativeToActionId)
        }
        else {
          // An insertion point can only lie inside the old list or exactly at its end.
          require(start0 == size0) { "start0 $start0 > size0 $size0" }
          Constraints.LAST
        }
        for (index in change.line1 until change.line1 + change.inserted) {
          val newAction = newChildren[index]
          // idToConstraint is keyed by backend ids, so the frontend id is translated first.
          val newActionId = actionRegistrar.getId(newAction)?.let { backend.getBackendActionId(it) }
          val backendConstraints = idToConstraint[newActionId]?.toConstraints()
          // A backend constraint anchored LAST gives way to the diff position. A missing one stays
          // null and ends up as LAST below.
          val finalConstraints = if (backendConstraints?.myAnchor != Anchor.LAST) backendConstraints else constraintsFallback
          // Children the diff reports as moved are left where they are, because the group is only
          // ever added to here.
          if (!oldChildren.contains(newAction)) {
            actionRegistrar.addToGroup(oldGroup, newAction, finalConstraints ?: Constraints.LAST)
          }
        }
      }
      // Deletions in the diff are ignored. Stale children were already dropped above.
      change = change.link
    }
  }
  catch (_: FilesTooBigForDiffException) {
  }
}

internal fun createDefaultActionGroup(
  frontendGroupId: String,
  children: Array<AnAction>,
  inlineActions: List<AnAction>,
  model: GroupModel
): ActionGroup {
  // getId returns frontendGroupId, which FrontendRegistrar.getId reports for this group.
  val newGroup = object : DefaultActionGroup(*children), BackendActionTrait, DumbAware, ActionIdProvider {
    override fun getId(): String = frontendGroupId

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun displayTextInToolbar(): Boolean = model.aesthetics.displayTextInToolbar

    override fun useSmallerFontForTextInToolbar(): Boolean = model.aesthetics.useSmallerFontForTextInToolbar

    override fun update(e: AnActionEvent) {
      // With the new update flow, presentation and children must come from elsewhere, so reaching
      // this is an error.
      if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
        throw UnsupportedOperationException("${javaClass.name}#update ($frontendGroupId)")
      }
      e.presentation.isHideGroupIfEmpty = model.kind == GroupKind.NonEmpty
      // A Dynamic group with no static children stays enabled while empty, since the backend may
      // still supply children.
      e.presentation.isDisableGroupIfEmpty = model.kind != GroupKind.Dynamic || children.isNotEmpty()
      backendAsyncUpdatePresentation(frontendGroupId, this, e)
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
        throw UnsupportedOperationException("${javaClass.name}#update ($frontendGroupId)")
      }
      val fastChildren = super.getChildren(e)
      // Static children win. The backend is asked only when there are none and an event is
      // available, and a null reply means no children.
      if (e != null && fastChildren.isEmpty()) {
        return backendAsyncGetChildren(frontendGroupId, e) ?: emptyArray()
      }
      return fastChildren
    }

    override fun actionPerformed(e: AnActionEvent) {
      backendActionPerformed(frontendGroupId, e)
    }
  }
  return newGroup.applyPresentation(model, inlineActions)
}

internal fun createBackendActionGroup(
  children: List<AnAction>,
  inlines: List<AnAction>,
  model: GroupModel,
  inlineActions: List<AnAction>
): ActionGroup {
  // Inline actions are attached through the client property in applyPresentation, so the model
  // info passed here is empty.
  return BackendActionGroup.create(
    model.actionId, children, inlines, InlineActionsInfo(emptyList(), null),
    aesthetics = model.aesthetics
  ).applyPresentation(model, inlineActions)
}

private fun ActionGroup.applyPresentation(model: GroupModel, inlineActions: List<AnAction> = emptyList()): ActionGroup = apply {
  isPopup = model.popup
  templatePresentation.apply {
    text = model.text
    description = model.description
    icon = model.icon?.let { fromModel(it) }
    isPerformGroup = model.isPerformGroup
    // Client properties are set only when present, so an existing value is never cleared.
    if (model.inlinesInfo.searchTag != null) {
      putClientProperty(ActionUtil.SEARCH_TAG, model.inlinesInfo.searchTag)
    }
    if (inlineActions.isNotEmpty()) {
      putClientProperty(ActionUtil.INLINE_ACTIONS, inlineActions)
    }
  }
}
