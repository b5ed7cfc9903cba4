/*
 * Turns action registrations pushed by a backend over a client session into frontend AnAction
 * objects in ActionManager, and applies their keymap shortcuts. bindModel subscribes to
 * registerActions. Each batch is wrapped in before/after listener calls and registered under one
 * lock, then completes the deferred that waitForInitialRegistration awaits, and finally bumps the
 * activity tracker on the EDT. A separate loop on the session lifetime drains dynamic action
 * changes every interval and sends them back. Groups are either registered as bare backend groups,
 * or merged into existing DefaultActionGroups by diffing child lists. mergeChildren reconciles the
 * old frontend children of a group with a fresh backend children response.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.ActivityTracker
import com.intellij.ide.ui.customization.CustomisedActionGroup
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionGroupWrapper
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.KeyboardGestureAction
import com.intellij.openapi.actionSystem.KeyboardModifierGestureShortcut
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.MouseShortcut
import com.intellij.openapi.actionSystem.PressureShortcut
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.util.application
import com.intellij.util.containers.HashingStrategy
import com.intellij.util.diff.Diff
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionReferenceModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionStubModel
import com.jetbrains.rd.ide.model.CustomComponentActionModel
import com.jetbrains.rd.ide.model.EditorActionModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardGestureActionModifierType
import com.jetbrains.rd.ide.model.KeyboardModifierGestureShortcutModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.KeymapShortcutsModel
import com.jetbrains.rd.ide.model.MouseShortcutModel
import com.jetbrains.rd.ide.model.PressureShortcutModel
import com.jetbrains.rd.ide.model.SeparatorModel
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.ide.model.ToggleActionModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.async
import com.jetbrains.rdclient.actions.registerAction
import com.jetbrains.rdclient.actions.replaceActionCopyPresentation
import com.jetbrains.rdclient.actions.base.BackendActionGroup
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.actions.base.BackendCustomComponentAction
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.BackendDelegatingEditorAction
import com.jetbrains.rdclient.actions.base.BackendToggleAction
import com.jetbrains.rdclient.actions.base.FrontendActionUpdateInterceptor
import com.jetbrains.rdclient.actions.base.IBackendDelegatingActionOverride
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import java.awt.event.KeyEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.KeyStroke
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.util.diff.FilesTooBigForDiffException
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.ActionConstraintModel
import com.jetbrains.rd.ide.model.AnchorModel
import com.jetbrains.rd.ide.model.GroupKind
import com.jetbrains.rd.ide.model.InlineActionsInfo
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.actions.base.backendAsyncGetChildren
import com.jetbrains.rdclient.actions.base.backendAsyncUpdatePresentation
import com.jetbrains.rdclient.services.RdActionsSupport

@Service(Service.Level.APP)
@ApiStatus.Internal
class FrontendActionsRegistrationHost {

  companion object {
    /**
     * Application-level service, so every session bound through AsyncActionsModelInitializer
     * shares one lock, one registration deferred and one set of deps.
     */
    fun getInstance(): FrontendActionsRegistrationHost = service<FrontendActionsRegistrationHost>()
  }


  /**
   * A helper to wait for the initial action registration
   */
  val waitForInitialRegistration: suspend () -> Unit
    get() {
      // The branch is chosen when the getter is read, not when the lambda runs: a lambda obtained
      // before bindModel is called keeps the no-op fallback even after a session is bound.
      if (initialRegistrationRequested.get()) {
        // Suspends until the first registerActions batch finishes; if that batch failed, await
        // rethrows the failure because completeWith passes the Result's exception.
        return { initialRegistrationDoneJob.await() }
      }
      else {
        return { awaitRegistrationFallback() }
      }
    }

  /**
   * With no session bound there is no registration to wait for.
   */
  private suspend fun awaitRegistrationFallback() {}

  /**
   * Entry point of actions services.
   */
  class AsyncActionsModelInitializer : ClientSessionListener {
    /**
     * Called once per application session; the session lifetime scopes both the registerActions
     * subscription and the sync loop set up in bindModel.
     */
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      service<FrontendActionsRegistrationHost>().bindModel(lifetime, session)
    }
  }


  /**
   * Lazy, so ActionManager, KeymapManager and RdActionsSupport are resolved at the first
   * registration rather than when the service is constructed.
   */
  private val deps by lazy { createDeps() }

  /**
   * Bundles the collaborators every handler needs: the listener publisher notified around
   * registrations, the registrar wrapping ActionManager, the backend-to-frontend id mapping, the
   * keymap manager and the action manager itself.
   */
  private class Deps(
    val registrationTopic: FrontendActionRegistrationListener,
    val actionRegistrar: FrontendRegistrar,
    val backend: RdActionsSupport,
    val keymapManager: KeymapManager,
    val actionManager: ActionManager
  )

  /**
   * The cast requires the ActionManager instance to implement ActionRuntimeRegistrar; if it does
   * not, the first access to deps throws ClassCastException.
   */
  private fun createDeps(): Deps {
    val actionManager = ActionManager.getInstance()
    return Deps(
      application.messageBus.syncPublisher(FrontendActionRegistrationListener.TOPIC),
      FrontendRegistrar(actionManager as ActionRuntimeRegistrar),
      service<RdActionsSupport>(),
      KeymapManager.getInstance(),
      actionManager
    )
  }

  /**
   * Guards registerModel. Group registration calls processRegistration recursively while already
   * holding it, which works because JVM monitors are reentrant on the same thread.
   */
  private val lock = Any() // for use in all handlers

  /**
   * Completed by the first batch only; later completeWith calls on an already completed deferred
   * have no effect.
   */
  private val initialRegistrationDoneJob = CompletableDeferred<Unit>()
  private val initialRegistrationRequested = AtomicBoolean(false)

  private fun bindModel(lifetime: Lifetime, session: ClientAppSession) {
    // Set before subscribing, so any read of waitForInitialRegistration from here on waits on the
    // deferred even if no batch has arrived yet.
    initialRegistrationRequested.set(true)
    val asyncActionsModel = session.protocol.asyncActionsModel

    // Each pushed batch is handled in its own coroutine on the session lifetime; ending the
    // lifetime cancels batches still in progress.
    asyncActionsModel.registerActions.advise(lifetime) { registrationModels ->
      lifetime.async {
        val registered: Result<Unit> = kotlin.runCatching {
          deps.registrationTopic.beforeActionRegistration(registrationModels)
          synchronized(lock) {
            // forceReplace = true skips registerModel's early return for already registered ids,
            // so every model in a batch goes through type-specific registration.
            registrationModels.forEach { registerModel(it, forceReplace = true) }
          }
          deps.registrationTopic.afterActionRegistration(registrationModels)
        }
        // Completed after the listener calls, so waiters see the registration and its
        // afterActionRegistration effects.
        initialRegistrationDoneJob.completeWith(registered)
        // ModalityState.any() lets this EDT step run even while a modal dialog is open.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          registerModelsOnEdt(registrationModels)
        }
      }
    }
    // Runs until the lifetime ends: every 10_000 ms it drains pending dynamic action changes, and
    // a null drain result means nothing is fired for that period.
    lifetime.async {
      while (true) {
        delay(DYNAMIC_ACTIONS_SYNC_INTERVAL) // Coalescing period
        deps.actionRegistrar.drainDynamicActionUpdates()?.let {
          asyncActionsModel.syncRegisteredActions.fire(it)
        }
      }
    }
  }

  /**
   * Shown menus and toolbars update on the EDT once a batch is in.
   */
  private fun registerModelsOnEdt(models: List<ActionRegistrationModel>) {
    // Incrementing the ActivityTracker asks shown toolbars and menus to refresh; an empty batch is
    // skipped.
    if (models.isNotEmpty()) ActivityTracker.getInstance().inc()
  }

  /**
   * Entry point for processing one action registration.
   */
  internal fun processRegistration(model: ActionRegistrationModel): AnAction? {
    // Non-forced path: in new-update mode an action already registered under the mapped frontend
    // id is returned unchanged.
    return processRegistration(model, forceReplace = false)
  }

  /**
   * Wraps a single model in before/after notifications as a one-element list. When reached
   * recursively from registerActionGroup, these nested notifications fire while the outer lock is
   * held.
   */
  private fun processRegistration(model: ActionRegistrationModel, forceReplace: Boolean) : AnAction? {
    val models = listOf(model)
    deps.registrationTopic.beforeActionRegistration(models)
    val result = synchronized(lock) {
      registerModel(model, forceReplace)
    }
    deps.registrationTopic.afterActionRegistration(models)
    return result
  }

  private fun registerModel(model: ActionRegistrationModel, forceReplace: Boolean): AnAction? {
    // Only the new-update mode reuses existing actions; the forced batch path and the legacy mode
    // always rebuild.
    if (!forceReplace && FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      if(model is ActionModelWithId) {
        // Backend ids are mapped to frontend ids first; every registrar lookup in this class is
        // keyed by the frontend id.
        val frontendActionId = deps.backend.getFrontendActionId(model.actionId)
        val preExistingAction = deps.actionRegistrar.getUnstubbedAction(frontendActionId)
        if (preExistingAction != null)
          return preExistingAction
      }
    }

    // Dispatch on the model type. A when expression takes the first branch that matches, and
    // unknown types log an error and yield null.
    return when (model) {
      is GroupModel -> registerActionGroup(model, forceReplace)
      is ActionModel -> registerAction(model)
      is SeparatorModel -> Separator.create(model.text)
      is ActionStubModel -> {
        // This lookup only decides whether to trace that a backend-suppressed action has no
        // frontend counterpart.
        val frontendAction = deps.actionRegistrar.getActionOrStub(model.actionId)
        if (frontendAction == null && LOG.isTraceEnabled) {
          LOG.trace("Action is blacklisted by backend but has no frontend counterpart with such id: ${model.debugInfo}")
        }
        // A stub resolves to whatever unstubbed action is registered under the mapped id, or null.
        val frontendActionId = deps.backend.getFrontendActionId(model.actionId)
        deps.actionRegistrar.getUnstubbedAction(frontendActionId)
      }
      is ActionReferenceModel -> {
        // A reference must point to an already registered action. Otherwise an error is logged and
        // null is returned, which the legacy group path's mapNotNull drops.
        val frontendActionId = deps.backend.getFrontendActionId(model.actionId)
        val action = deps.actionRegistrar.getUnstubbedAction(frontendActionId)
        if (action == null) {
          LOG.error("Cannot get action by ID '${model.actionId}'")
        }
        action
      }
      else -> {
        LOG.error("Unexpected model type: ${model.javaClass.simpleName}")
        null
      }
    }
  }

  private fun registerAction(model: ActionModel): AnAction? {
    val frontendActionId = deps.backend.getFrontendActionId(model.actionId)
    val oldAction = deps.actionRegistrar.getUnstubbedAction(frontendActionId)

    // Keep existing actions that are:
    // - already stubs, no need to replace it by another stub
    // - frontend-only actions, no need to route them to the backend by replacing them with a delegating action
    if (oldAction != null && (oldAction is EmptyAction ||
                              oldAction is IBackendDelegatingActionOverride ||
                              shallKeepFrontendAction(oldAction, model))) {
      return oldAction
    }
    // An existing action can also be protected by FrontendOnlyActionOverrideVetoer's veto for this
    // id, regardless of its remote behavior.
    if (oldAction != null && FrontendActionOverrideVetoer.disallowActionOverride(frontendActionId)) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Action $frontendActionId will not be overridden by backend action ${model.actionId} because the override was vetoed")
      }
      return oldAction
    }

    if (LOG.isTraceEnabled) {
      LOG.trace("Registering action: ${model.actionId}")
    }
    // Register or replace action from non-stubbed action model
    val newAction = createDelegatingActionOrActionHandler(model, frontendActionId, oldAction)

    // The existing action was reused, nothing to register
    if (oldAction == newAction) {
      return newAction
    }

    if (oldAction == null) {
      // A new id is registered fresh; an existing id is replaced in place, and its presentation is
      // carried over to the new action.
      registerAction(frontendActionId, newAction, model, deps.actionRegistrar)
    }
    else {
      // ID is unchanged so no need to re-register
      replaceActionCopyPresentation(frontendActionId, newAction, deps.actionRegistrar)
    }

    // Shortcuts are applied only when an action was newly registered or replaced, not when the old
    // one is kept.
    registerKeymapShortcuts(frontendActionId, model.keymapShortcutsList)

    return newAction
  }

  /**
   * Example: an old FrontendOnly action with no backend behavior is kept (true). The same action
   * with a BackendOnly backend behavior is replaced (false). An old action with no behavior
   * specification and no backend behavior is also replaced (false).
   */
  private fun shallKeepFrontendAction(oldAction: AnAction, model: ActionModel): Boolean {
    // Keep an existing frontend action unless the backend specifies a different remote behavior

    val frontendBehaviour = (oldAction as? ActionRemoteBehaviorSpecification)?.behavior
    val backendBehaviour = model.remoteBehaviour.toBehavior()
    if (backendBehaviour != null && backendBehaviour != frontendBehaviour)  return false

    return frontendBehaviour == ActionRemoteBehavior.FrontendOnly || frontendBehaviour == ActionRemoteBehavior.FrontendThenBackend
  }

  /**
   * Keymaps named in the model but not known to KeymapManager are skipped. The upper-letter
   * cleanup then runs over all keymaps, including those just filled.
   */
  private fun registerKeymapShortcuts(actionId: String, keymapShortcutsList: List<KeymapShortcutsModel>) {
    keymapShortcutsList.forEach { keymapShortcuts ->
      deps.keymapManager.getKeymap(keymapShortcuts.keymapName)?.let { keymap ->
        registerShortcuts(keymap, actionId, keymapShortcuts.shortcuts)
      }
    }

    // Remove upper-letter shortcuts of the action from all keymaps
    deps.keymapManager.allKeymaps.forEach { keymap -> removeUpperLetterShortcuts(keymap, actionId) }
  }

  /**
   * Shortcuts are applied per keymap only when the action has none there yet, so existing bindings
   * in that keymap win over the backend's.
   */
  private fun registerShortcuts(keymap: Keymap, actionId: String, shortcutModels: List<ShortcutModel>) {
    // If keymap already has at least one shortcut for action, keep the existing shortcuts
    if (keymap.getShortcuts(actionId).isNotEmpty()) return

    // Shortcut models that fromProtocol cannot convert (it returns null) are skipped rather than
    // aborting the list.
    shortcutModels.forEach { shortcutModel ->
      val shortcut = fromProtocol(shortcutModel) ?: return@forEach
      keymap.addShortcut(actionId, shortcut)
    }
  }

  private fun removeUpperLetterShortcuts(keymap: Keymap, actionId: String) {
    keymap.getShortcuts(actionId).forEach { shortcut ->
      if (shortcut.isUpperLetter()) {
        keymap.removeShortcut(actionId, shortcut)
      }
    }
  }

  /**
   * Overload dispatch on the model subtype; any subtype not listed converts to null.
   */
  private fun fromProtocol(model: ShortcutModel): Shortcut? = when (model) {
    is KeyboardModifierGestureShortcutModel -> fromProtocol(model)
    is KeyboardShortcutModel -> fromProtocol(model)
    is MouseShortcutModel -> fromProtocol(model)
    is PressureShortcutModel -> fromProtocol(model)
    else -> null
  }

  private fun fromProtocol(model: KeyboardModifierGestureShortcutModel): Shortcut {
    return KeyboardModifierGestureShortcut.newInstance(fromProtocol(model.type), fromProtocol(model.stroke))
  }

  private fun fromProtocol(model: KeyboardShortcutModel): KeyboardShortcut {
    return KeyboardShortcut(
      fromProtocol(model.firstKeyStroke),
      model.secondKeyStroke?.let { fromProtocol(it) }
    )
  }

  private fun fromProtocol(model: MouseShortcutModel): MouseShortcut {
    return MouseShortcut(model.button, model.modifiers, model.clickCount)
  }

  private fun fromProtocol(model: PressureShortcutModel): PressureShortcut {
    return PressureShortcut(model.stage)
  }

  /**
   * With keyChar equal to CHAR_UNDEFINED, the stroke is built from keyCode, modifiers and
   * onKeyRelease. Otherwise it is a typed-character stroke that ignores keyCode and onKeyRelease.
   */
  private fun fromProtocol(model: KeyStrokeModel): KeyStroke {
    return if (model.keyChar == KeyEvent.CHAR_UNDEFINED) {
      KeyStroke.getKeyStroke(model.keyCode, model.modifiers, model.onKeyRelease)
    }
    else {
      KeyStroke.getKeyStroke(model.keyChar, model.modifiers)
    }
  }

  /**
   * Exhaustive when with no else branch, so a new enum constant makes this fail to compile until
   * it is mapped.
   */
  private fun fromProtocol(model: KeyboardGestureActionModifierType): KeyboardGestureAction.ModifierType {
    return when (model) {
      KeyboardGestureActionModifierType.DOUBLE_CLICK -> KeyboardGestureAction.ModifierType.dblClick
      KeyboardGestureActionModifierType.HOLD -> KeyboardGestureAction.ModifierType.hold
    }
  }

  /**
   * Editor actions keep their EditorAction object and only get a wrapped handler; check throws
   * IllegalStateException if the registered action under that id is not an EditorAction.
   * Custom-component and plain actions receive oldAction in their constructor, while toggle
   * actions are built without it.
   */
  private fun createDelegatingActionOrActionHandler(
    model: ActionModel,
    frontendActionId: String,
    oldAction: AnAction?
  ): AnAction {
    when (model) {
      is EditorActionModel -> {
        if (oldAction != null) {
          check(oldAction is EditorAction) { "$frontendActionId is not editor action" }
          val oldHandler = oldAction.handler
          // The handler is already decorated
          if (oldHandler is FrontendAsyncEditorActionHandler) {
            return oldAction
          }
          oldAction.setupHandler(
            FrontendAsyncEditorActionHandler(
              frontendActionId,
              oldHandler,
              model.callStrategy
            )
          )
          return oldAction
        }

        // Actions have their original Id
        return BackendDelegatingEditorAction(
          // use original action Id
          frontendActionId,
          null,
          model.isDumbAware
        )
      }
      is CustomComponentActionModel -> {
        return BackendCustomComponentAction(frontendActionId, oldAction, model.isDumbAware)
      }
      is ToggleActionModel -> {
        val action = BackendToggleAction(frontendActionId, model.isSelected, model.aesthetics)
        // Seeds the template presentation with the model's selected state, so the toggle renders
        // correctly before any update runs.
        Toggleable.setSelected(action.templatePresentation, model.isSelected)
        return action
      }
      else -> {
        return BackendDelegatingAction(frontendActionId, oldAction, null, model.aesthetics, model.isDumbAware)
      }
    }
  }


  /**
   * In new-update mode children are registered only for their side effects and the group itself is
   * created without them. In legacy mode children and inline actions are resolved to actions,
   * nulls dropped, and merged into the group.
   */
  private fun registerActionGroup(model: GroupModel, forceReplace: Boolean): AnAction? {
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      // The loop variable shadows the group parameter only inside the loop; registerActionGroupNew
      // below receives the group model.
      for (model in model.children) {
        processRegistration(model, forceReplace)
      }
      return registerActionGroupNew(model)
    }
    else {
      val newChildren = model.children.mapNotNull { processRegistration(it, forceReplace) }.toTypedArray()
      val inlineActions =
        model.inlinesInfo.actions.mapNotNull { processRegistration(it, forceReplace) }
      val frontendActionId = deps.backend.getFrontendActionId(model.actionId)
      val oldGroup = deps.actionRegistrar.getUnstubbedAction(frontendActionId)

      // An unknown id gets a fresh DefaultActionGroup that holds the resolved children directly.
      if (oldGroup == null) {
        val newGroup = createDefaultActionGroup(frontendActionId, newChildren, inlineActions, model)
        deps.actionRegistrar.registerAction(frontendActionId, newGroup)

        registerKeymapShortcuts(frontendActionId, model.keymapShortcutsList)
        return newGroup
      }
      // An id already taken by a non-group action is not replaced; an error is logged and null
      // returned.
      if (oldGroup !is ActionGroup) {
        LOG.error("Tried to replace '$frontendActionId' action with group.")
        return null
      }
      registerKeymapShortcuts(frontendActionId, model.keymapShortcutsList)

      // A group that is not a DefaultActionGroup is replaced by a backend group only when the
      // backend sent no children; otherwise it is kept as is.
      if (oldGroup !is DefaultActionGroup) {
        if (newChildren.isEmpty()) {
          val newGroup = createBackendActionGroup(listOf(), listOf(), model, inlineActions)
          deps.actionRegistrar.replaceAction(frontendActionId, newGroup)
          return newGroup
        }
        LOG.debug { "Unsupported group type to replace: ${oldGroup.javaClass.simpleName}" }
        return oldGroup
      }

      // Constraints are keyed by backend id; insertNewChildren maps each child's frontend id back
      // with getBackendActionId before looking one up.
      val idToConstraint = model.actionConstraints.associate { it.actionId to it.constraints }
      insertNewChildren(oldGroup, newChildren, idToConstraint, deps.backend, deps.actionRegistrar)
      return oldGroup
    }
  }

  /**
   * New-update counterpart: an unknown id gets a childless BackendActionGroup, a group marked
   * BackendOnly is replaced by one, and any other existing group is kept.
   */
  private fun registerActionGroupNew(model: GroupModel): AnAction? {
    val frontendActionId = deps.backend.getFrontendActionId(model.actionId)

    val oldGroup = deps.actionRegistrar.getUnstubbedAction(frontendActionId)

    if (oldGroup == null) {
      val newGroup = BackendActionGroup.create(frontendActionId)
      newGroup.applyPresentation(model)
      deps.actionRegistrar.registerAction(frontendActionId, newGroup)

      registerKeymapShortcuts(frontendActionId, model.keymapShortcutsList)
      return newGroup
    }
    if (oldGroup !is ActionGroup) {
      LOG.error("Tried to replace '$frontendActionId' action with group.")
      return null
    }

    if (oldGroup is ActionRemoteBehaviorSpecification && oldGroup.behavior == ActionRemoteBehavior.BackendOnly) {
      val newGroup = BackendActionGroup.create(frontendActionId)
      newGroup.applyPresentation(model)
      deps.actionRegistrar.replaceAction(frontendActionId, newGroup)
      return newGroup
    }

    registerKeymapShortcuts(frontendActionId, model.keymapShortcutsList)
    return oldGroup
  }

  /**
   * Builds the child list of group from the old frontend children and a backend response. Old ids
   * come from the customization delegate when one exists, and new ids are stored in non-customized
   * form, so both sides compare equal. Example: new [A, B] and old [A, X, B] give one change
   * (line0=1, inserted=1). A is merged, X is added BEFORE B unless its own constraint in the group
   * is not LAST, then B is merged, giving [A, X, B].
   */
  fun mergeChildren(
    group: ActionGroup,
    oldChildren: Array<AnAction>,
    newResponse: GroupIdAndChildrenModel
  ): Array<AnAction> {
    val result = DefaultActionGroup()

    // id collection
    val idMap = hashMapOf<AnAction, String>()
    oldChildren.forEach { action ->
      val delegate = (action as? CustomisedActionGroup)?.delegate
      ActionProvider.getId(delegate ?: action)?.let {
        idMap[action] = it
      }
    }

    val newChildren = mutableListOf<AnAction>()
    newResponse.children.let { list ->
      list.forEachIndexed { index, actionRegistrationModel ->
        val action = processRegistration(actionRegistrationModel, false)
        if(action != null) {
          ActionProvider.getId(action)?.let { idMap[action] = ActionProvider.makeNonCustomizedId(it) }
          // Constraints in the response are matched to children by index; a missing entry places
          // the child LAST.
          val constraints = newResponse.constraints.getOrNull(index)?.toConstraints() ?: Constraints.LAST

          result.addAction(action, constraints, deps.actionRegistrar::getId)
          newChildren += action
        }
      }
    }

    // The first DefaultActionGroup found by unwrapping the group, used for the constraints of old children
    val defaultActionGroup = generateSequence(group) { (it as? ActionGroupWrapper)?.delegate }
      .filterIsInstance<DefaultActionGroup>()
      .firstOrNull()

    val before = newChildren.toTypedArray()
    val after = oldChildren

    // Separators are compared by text, other actions by id, falling back to the action itself
    val strategy = object : HashingStrategy<AnAction> {
      override fun hashCode(o: AnAction?): Int { return ((o as? Separator)?.text ?: idMap[o] ?: o)?.hashCode() ?: 0 }
      override fun equals(a: AnAction?, b: AnAction?): Boolean {
        return ((a as? Separator)?.text ?: idMap[a] ?: a) == ((b as? Separator)?.text ?: idMap[b] ?: b)
      }
    }

    var sameIndexBefore = 0
    var sameIndexAfter = 0
    // Walks the unchanged run before the change, merging pairs at equal positions, then skips the
    // change's inserted old items and deleted new items; null means walk to the end of the new
    // list.
    fun runToChange(change: Diff.Change?) {
      // merge unchanged parts
      while (sameIndexBefore < (change?.line0 ?: before.size)) {
        val a = after[sameIndexAfter]; val b = before[sameIndexBefore]
        // Evaluated only when JVM assertions are enabled.
        assert(strategy.equals(a, b)) {"$a != $b"}

        // Equal but distinct groups at the same position: a backend group b is replaced by a
        // MergingGroup built from both groups and this host. If b is not a backend group and a is
        // a CustomisedActionGroup, the customized old group takes b's place.
        if(a !== b && a is ActionGroup && b is ActionGroup) {
          if(b is BackendActionTrait) {
            result.replaceAction(b, MergingGroup(a, b, this))
          } else if(a is CustomisedActionGroup) {
            result.replaceAction(b, a)
          }
        }
        ++sameIndexBefore; ++sameIndexAfter
      }

      change?.let { //if === null then changeset is over
        sameIndexAfter+=it.inserted
        sameIndexBefore+=it.deleted
      }
    }

    var currentChange = Diff.buildChanges(before, after, strategy)
    while (currentChange != null) {
      runToChange(currentChange)
      // Changes with no old-only children have nothing to re-add; only their matched parts were
      // walked.
      if (currentChange.inserted <= 0) {
        currentChange = currentChange.link
        continue
      }

      // Fallback position for inserted old children: before the next new child, or at the end
      val constraintsFallback = if (currentChange.line0 < before.size)
        Constraints(Anchor.BEFORE, ActionProvider.getId(before[currentChange.line0]))
                              else
                                if (currentChange.line0 == before.size) Constraints.LAST else throw IllegalArgumentException("start0 ${currentChange.line0} > size0 ${before.size}")

      for (j in currentChange.line1 until currentChange.line1 + currentChange.inserted) {
        after[j].let {
          val backendConstraints = defaultActionGroup?.getConstraints(it) ?: Constraints.LAST
          val finalConstraints = if (backendConstraints.myAnchor != Anchor.LAST) backendConstraints else constraintsFallback
          // Old children that are also in the new list were already added above and are not added
          // twice.
          if (!newChildren.contains(it)) result.addAction(it, finalConstraints, deps.actionRegistrar::getId)
        }
      }
      currentChange = currentChange.link
    }

    runToChange(null)
    // The children are read back from the result group, ordered by the constraints used when
    // adding them.
    return result.getChildren(null, deps.actionManager)
  }
}

/**
 * Shared logger for this host and the top-level helpers below.
 */
internal val LOG = logger<FrontendActionsRegistrationHost>()

/**
 * Period of the dynamic-action sync loop in milliseconds, 10 seconds.
 */
private const val DYNAMIC_ACTIONS_SYNC_INTERVAL = 10_000L

/**
 * One-to-one mapping; null stays null, which shallKeepFrontendAction reads as "backend expresses
 * no preference".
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

/**
 * Anchor plus relative action id as sent by the backend; that id is not mapped to a frontend id
 * here.
 */
fun ActionConstraintModel.toConstraints(): Constraints = Constraints(anchor.toAnchor(), relativeToActionId)

fun AnchorModel.toAnchor(): Anchor = when (this) {
  AnchorModel.First -> Anchor.FIRST
  AnchorModel.Last -> Anchor.LAST
  AnchorModel.Before -> Anchor.BEFORE
  AnchorModel.After -> Anchor.AFTER
}

/**
 * First removes backend children missing from the new list, so the remaining frontend children
 * survive. Then it diffs the remaining children against the new ones and inserts each new child
 * before the old child at the change position, or LAST at the end. If no constraint exists for a
 * child's id, backendConstraints is null, the check null != LAST picks it, and the child is added
 * LAST. If the diff is too large, the removal still happens but nothing is inserted.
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

  val oldChildren = oldGroup.getChildren(null)
  try {
    var change = Diff.buildChanges(oldChildren, newChildren)
    while (change != null) {
      if (change.inserted > 0) {
        val start0 = change.line0
        val size0 = oldChildren.size
        val constraintsFallback = if (start0 < size0) {
          val relativeToActionId = actionRegistrar.getId(oldChildren[start0])
          Constraints(Anchor.BEFORE, relativeToActionId)
        }
        else {
          require(start0 == size0) { "start0 $start0 > size0 $size0" }
          Constraints.LAST
        }
        for (index in change.line1 until change.line1 + change.inserted) {
          val newAction = newChildren[index]
          val newActionId = actionRegistrar.getId(newAction)?.let { backend.getBackendActionId(it) }
          val backendConstraints = idToConstraint[newActionId]?.toConstraints()
          val finalConstraints = if (backendConstraints?.myAnchor != Anchor.LAST) backendConstraints else constraintsFallback
          if (!oldChildren.contains(newAction)) {
            actionRegistrar.addToGroup(oldGroup, newAction, finalConstraints ?: Constraints.LAST)
          }
        }
      }
      change = change.link
    }
  }
  catch (_: FilesTooBigForDiffException) {
  }
}

/**
 * Legacy group type: holds a fixed children array, asks the backend for presentation and for
 * children when it has none, and forwards performing the group to the backend; update and
 * getChildren throw in new-update mode.
 */
internal fun createDefaultActionGroup(
  frontendGroupId: String,
  children: Array<AnAction>,
  inlineActions: List<AnAction>,
  model: GroupModel
): ActionGroup {
  val newGroup = object : DefaultActionGroup(*children), BackendActionTrait, DumbAware, ActionIdProvider {
    override fun getId(): String = frontendGroupId

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun displayTextInToolbar(): Boolean = model.aesthetics.displayTextInToolbar

    override fun useSmallerFontForTextInToolbar(): Boolean = model.aesthetics.useSmallerFontForTextInToolbar

    override fun update(e: AnActionEvent) {
      if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
        throw UnsupportedOperationException("${javaClass.name}#update ($frontendGroupId)")
      }
      e.presentation.isHideGroupIfEmpty = model.kind == GroupKind.NonEmpty
      // Uses the children array captured at creation: a Dynamic group created with no children is
      // not disabled when empty, and every other case is.
      e.presentation.isDisableGroupIfEmpty = model.kind != GroupKind.Dynamic || children.isNotEmpty()
      backendAsyncUpdatePresentation(frontendGroupId, this, e)
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
        throw UnsupportedOperationException("${javaClass.name}#update ($frontendGroupId)")
      }
      val fastChildren = super.getChildren(e)
      // Without an event, for example during registration-time lookups, the static children are
      // returned even if empty.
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

/**
 * Registers under the model's own actionId with an empty InlineActionsInfo; the inline actions
 * reach the presentation only through applyPresentation's client property.
 */
internal fun createBackendActionGroup(
  children: List<AnAction>,
  inlines: List<AnAction>,
  model: GroupModel,
  inlineActions: List<AnAction>
): ActionGroup {
  return BackendActionGroup.create(
    model.actionId, children, inlines, InlineActionsInfo(emptyList(), null),
    aesthetics = model.aesthetics
  ).applyPresentation(model, inlineActions)
}

/**
 * Copies popup, text, description, icon and the perform-group flag from the model. The search tag
 * and inline actions are stored only when present, so earlier values are left in place when the
 * model lacks them.
 */
private fun ActionGroup.applyPresentation(model: GroupModel, inlineActions: List<AnAction> = emptyList()): ActionGroup = apply {
  isPopup = model.popup
  templatePresentation.apply {
    text = model.text
    description = model.description
    icon = model.icon?.fromModel()
    isPerformGroup = model.isPerformGroup
    if (model.inlinesInfo.searchTag != null) {
      putClientProperty(ActionUtil.SEARCH_TAG, model.inlinesInfo.searchTag)
    }
    if (inlineActions.isNotEmpty()) {
      putClientProperty(ActionUtil.INLINE_ACTIONS, inlineActions)
    }
  }
}
