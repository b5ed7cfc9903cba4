/*
 * Hooks the client's action update pipeline so that presentations and group children for
 * backend-backed actions come from backend responses. expandActionGroup runs the default expansion
 * twice. In the first, fast pass, the context holds a backendIds set: updateAction and
 * getGroupChildren add the backend ids they meet, and updateAction aborts each such update with
 * SkipOperation. If any ids were collected, a second, slow pass runs with backendIds null and the
 * same children cache, and both hooks read the AsyncActionGroupExpandResponse from the coroutine
 * context. runUpdateSessionForInputEvent decides which shortcut candidates can run before the
 * backend answers; otherwise it asks the backend to rearrange them.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SkipOperation
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.impl.rearrangeByPromoters
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.util.registry.Registry
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.toCompositeActionId
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost
import com.jetbrains.rdclient.actions.cwm.FrontendPresentationDecorator
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.services.RdActionsSupport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import javax.swing.text.JTextComponent
import com.intellij.execution.Executor
import com.intellij.execution.ExecutorActionStatus
import com.intellij.openapi.actionSystem.ActionWithDelegate
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.impl.ActionMenu
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.ExecutorStatusModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.platform.util.frontendAppSession
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.actions.cwm.createActionUpdateRequest
import com.jetbrains.rdclient.client.protocol

/**
 * Every override gets an `original` lambda, which is the default behavior it falls back to when
 * the client cannot or need not involve the backend.
 */
class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  companion object {
    /**
     * Requires both the patch engine and the registry flag, and treatDefaultActionGroupAsDynamic
     * follows the same switch.
     */
    fun isNewActionUpdateEnabled(): Boolean = isPatchEngineEnabled() && Registry.`is`("rdct.new.async.actions")
  }

  override fun treatDefaultActionGroupAsDynamic(): Boolean = isNewActionUpdateEnabled()

  /**
   * Returns true once the presentation is settled, and false only when the slow pass finds no
   * backend model for the action.
   */
  override suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> Boolean): Boolean {
    when {
      // A pure frontend action with BackendOnly or Disabled behavior is hidden, and one with
      // FrontendThenBackend goes on below. Any other behavior, including no specification, gets
      // the default update. A backend action starts out disabled until a backend model is applied.
      action !is BackendActionTrait -> {
        val remoteBehavior = (action as? ActionRemoteBehaviorSpecification)?.behavior
        when (remoteBehavior) {
          ActionRemoteBehavior.BackendOnly,
          ActionRemoteBehavior.Disabled,
          -> {
            event.presentation.isEnabledAndVisible = false
            return true
          }
          ActionRemoteBehavior.FrontendThenBackend -> Unit // pass to the logic below
          else -> return original()
        }
      }
      else -> event.presentation.isEnabled = false
    }

    val dataContext = event.dataContext
    // With no frontend session there is nothing to ask, so the presentation keeps its current
    // state (disabled for backend actions).
    dataContext.frontendAppSession ?: return true
    val actionId = ActionProvider.getId(action) ?: run {
      LOG.warn("No actionId for " + Utils.operationName(action, "update", event.place))
      return true
    }
    val backendActionId = serviceAsync<RdActionsSupport>().getBackendActionId(actionId)

    // Because of the short-circuit, frontendUpdate is called only for FrontendActionUpdateTrait
    // actions. It both updates the presentation and reports whether the backend may be involved.
    val backendPossiblyInvolved = action is FrontendActionUpdateTrait
                                  && action.frontendUpdate(actionId, dataContext, event.presentation, event.place, event.inputEvent)

    // The delegated frontend action is skipped only when the backend may be involved and the call
    // policy says the frontend is not.
    val skipFrontendAction = backendPossiblyInvolved
                             && !ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, actionId).isFrontendInvolved
    if (!skipFrontendAction) {
      val frontendAction = (action as? BackendDelegatingAction)?.getFrontendAction()
      if (frontendAction != null) {

        val presentation = event.updateSession.presentation(frontendAction)
        // An enabled frontend delegate settles the update without the backend. A disabled one
        // falls through to the backend model.
        if (presentation.isEnabled) {
          event.presentation.isEnabled = presentation.isEnabled
          return true
        }

      }
    }

    // In the fast pass, backendIds is non-null: the id is recorded and the update is aborted, so
    // expansion only learns which ids need backend data.
    val interceptorContext = InterceptorContextElement.get()
    interceptorContext.backendIds?.let { backendIds ->
      backendIds += backendActionId
      throw SkipOperation("presentation:" + backendActionId)
    }

    // A FrontendThenBackend action without BackendActionTrait reaches this point only in the slow
    // pass, and its own update decides.
    if (action !is BackendActionTrait) {
      return original()
    }

    val response = expandResponse(event, backendActionId)
    // The model is the presentation whose id equals backendActionId. A missing response or a
    // missing entry both lead to the warning and a false result.
    val model = response?.presentations?.firstOrNull { it.id == backendActionId }?.presentation
    if (model == null) {
      LOG.warn("Non-cached operation ${Utils.operationName(action, "update", event.place)}, backendActionId=$backendActionId, response${if (response != null) "!=null" else "=null"}")
      return false
    }

    applyPresentationModel(action, event.presentation, model)
    FrontendPresentationDecorator.decorate(backendActionId, action, event.presentation, event.place)

    // Inline actions are optional: children are registered as frontend actions, and any that
    // processRegistration maps to null are dropped.
    val children = response.inlineActions.firstOrNull { it.id == backendActionId }?.children ?: return true
    val registrationHost = serviceAsync<FrontendActionsRegistrationHost>()
    event.presentation.putClientProperty(ActionUtil.INLINE_ACTIONS, children.mapNotNull { registrationHost.processRegistration(it) })
    return true
  }

  /**
   * Gets a group's children. In the fast pass it records the group's backend id but does not
   * abort, so traversal continues into the frontend children.
   */
  override suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> Array<AnAction>): Array<AnAction> {
    val interceptorContext = InterceptorContextElement.get()
    val actionId = ActionProvider.getId(group)
    if (actionId == null) {
      return childrenCached(group, interceptorContext, original)
    }
    val backendActionId = serviceAsync<RdActionsSupport>().getBackendActionId(actionId)

    if ((group as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
      return childrenCached(group, interceptorContext, original)
    }

    // Without a session, backend groups have no children and other groups keep their frontend
    // ones.
    if (event.dataContext.frontendAppSession == null) {
      return if (group is BackendActionTrait) emptyArray() else childrenCached(group, interceptorContext, original)
    }

    interceptorContext.backendIds?.add(backendActionId)

    // A response is fetched only in the slow pass, so in the fast pass children stays null and the
    // result is purely frontend.
    val response = if (interceptorContext.backendIds != null) null else expandResponse(event, backendActionId)
    val children = response?.children?.firstOrNull { it.id == backendActionId }
    if (interceptorContext.backendIds == null && children == null && group is BackendActionTrait) {
      LOG.warn("Non-cached operation ${Utils.operationName(group, "getChildren", event.place)}, backendActionId=$backendActionId, response${if (response != null) "!=null" else "=null"}")
    }
    val registrationHost = serviceAsync<FrontendActionsRegistrationHost>()
    val backendChildren = children?.children?.mapNotNull { registrationHost.processRegistration(it) }
    // Backend groups show only backend children. Other groups merge their frontend children with
    // the backend list when the response has one for this id.
    if (group is BackendActionTrait) {
      return backendChildren?.toTypedArray() ?: emptyArray()
    }
    val frontendChildren = childrenCached(group, interceptorContext, original)
    return children?.let { registrationHost.mergeChildren(group, frontendChildren, it) } ?: frontendChildren
  }

  /**
   * Runs the default expansion twice when needed: first a fast pass to collect backend ids, then a
   * slow pass under one composite id.
   */
  override suspend fun expandActionGroup(
    presentationFactory: PresentationFactory,
    context: DataContext,
    place: String,
    group: ActionGroup,
    isToolbarAction: Boolean,
    updateSession: SuspendingUpdateSession,
    original: suspend () -> List<AnAction>): List<AnAction> {
    val app = context.frontendAppSession ?: return original()
    // Both collections are concurrent because updates within one expansion may run in parallel.
    val fastPassContext = InterceptorContextElement(ConcurrentHashMap(), ConcurrentCollectionFactory.createConcurrentSet())
    val fastPass = withContext(fastPassContext) {
      original()
    }
    val backendIds = fastPassContext.backendIds!!
    // If the fast pass met no backend ids, its result is final and the backend is never contacted.
    if (backendIds.isEmpty()) {
      return fastPass
    }
    val backend = serviceAsync<RdActionsSupport>()
    // The ids are sorted before being combined, so the same set gives the same composite id
    // whatever order the traversal found them in.
    val backendId = backendIds.map { backend.getBackendActionId(it) }
      .sorted()
      .toCompositeActionId()
    // The slow pass reuses the children cache, so frontend groups are not recomputed. A null
    // backendIds switches both hooks to reading the response.
    val slowPassContext = InterceptorContextElement(fastPassContext.childrenCache, null)
    return withContext(slowPassContext) {
      com.jetbrains.rdclient.actions.base.expandActionGroup(updateSession, app, backendId, place, context, isToolbarAction, presentationFactory, original)
    }
  }

  /**
   * Picks the action to run for an input event, first trying actions the frontend can handle
   * immediately and otherwise asking the backend to rearrange the candidates.
   */
  override suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>,
                                                         place: String,
                                                         context: DataContext,
                                                         updateSession: SuspendingUpdateSession,
                                                         original: suspend (List<AnAction>) -> R): R {
    // Without a session no candidate is offered to the default logic.
    val app = context.frontendAppSession ?: return original(emptyList())
    val backend = serviceAsync<RdActionsSupport>()
    // Keys are backend ids, or the class name for actions without an id. Only the keys are used,
    // and duplicates collapse into one id in the request.
    val idMap = actions.associateBy {
      val actionId = ActionProvider.getId(it)
      if (actionId != null) {
        backend.getBackendActionId(actionId)
      } else {
        it.javaClass.name
      }
    }
    val backendActionIds = idMap.keys.toList()
    // The request is built up front because the fast path also passes it to verifyChosenAction.
    val request = readAction(RearrangeRequestProvider(place, context, backendActionIds))
    val isDisconnected = !app.isConnected.value

    var skipFastExpansion = false
    val editor = readAction(EditorProvider(context))
    // True only when no editor is in the context and the context component is a text component.
    val hasKeyboardTextInput = editor == null && readAction(ContextComponentProvider(context)) is JTextComponent
    // actions that can be handled on the frontend before the backend answers
    val fastActions = actions.filter {
      val behavior = (it as? ActionRemoteBehaviorSpecification)?.behavior
      if (behavior == ActionRemoteBehavior.FrontendOnly || behavior == ActionRemoteBehavior.FrontendThenBackend) {
        return@filter true
      }
      val isPlainAction = it !is ActionGroup && it !is BackendActionTrait
      val remoteEditorHandler = (it as? EditorAction)?.handler as? FrontendAsyncEditorActionHandler
      val strategy = if (editor != null && remoteEditorHandler != null) {
        readAction(CallStrategyProvider(remoteEditorHandler, editor, context))
      }
      else null
      // When disconnected, only plain actions qualify. When connected, an action qualifies through
      // a frontend call strategy, as a plain action in an editor without a remote handler, or as a
      // plain action in a text component.
      if (isDisconnected) {
        isPlainAction
      }
      else {
        // One candidate with this strategy disables the fast path for the whole event, although
        // the filter still completes.
        if (strategy == ActionCallStrategyKind.BackendWhenAvailableByHint) {
          skipFastExpansion = true
        }
        strategy == ActionCallStrategyKind.FrontendOnly ||
        strategy == ActionCallStrategyKind.FrontendFirst ||
        (editor != null && isPlainAction && remoteEditorHandler == null) ||
        (hasKeyboardTextInput && isPlainAction)
      }
    }
    if (!skipFastExpansion && fastActions.isNotEmpty()) {
      val result = original(rearrangeByPromoters(fastActions, context))
      // The fast result is kept if it is non-null, if every candidate was fast, or if text input
      // is focused and an editor action was among them. Verification is then launched on IO in the
      // app scope and not awaited.
      if (result != null || fastActions.size == actions.size || (hasKeyboardTextInput && fastActions.find { it is EditorAction } != null)) {
        val componentClassName = PlatformDataKeys.CONTEXT_COMPONENT.getData(context)?.javaClass?.name
        (app as ComponentManagerImpl).getCoroutineScope().async(Dispatchers.IO) {
          verifyChosenAction(app, request, result, componentClassName)
        }
        return result
      }
    }

    // A response already placed in the context by an outer call is reused instead of sending a
    // second rearrange request.
    val existingResponse = currentCoroutineContext()[AsyncActionGroupExpandResponseElement]
    val response = if (existingResponse != null) {
      existingResponse.value.await()
    }
    else {
      app.protocol.asyncActionsModel.rearrange.startSuspending(request)
    }
    // Only the last child of the response is used. A null response or no children leaves the
    // default logic with an empty list.
    val expandGroup = response?.children?.lastOrNull() ?: return original(emptyList())
    val registrationHost = serviceAsync<FrontendActionsRegistrationHost>()

    // Only an entry with an empty id is accepted. Any other id is logged as an error and an empty
    // candidate list is used.
    val group =
      if (expandGroup.id != "") {
        LOG.error("Promoted group is ignored, id(${expandGroup.id}) != \"\"")
        emptyList()
      }
      else {
        registrationHost.mergeChildren(DefaultActionGroup(), actions.toTypedArray(), expandGroup).toList()
      }

    // Placing the response in the context lets nested updates, through expandResponse, read it
    // instead of querying again.
    val element = existingResponse
                  ?: AsyncActionGroupExpandResponseElement(CompletableDeferred(response))
    return withContext(element) {
      @Suppress("UNCHECKED_CAST")
      rearrangeAndInvoke(original, group, context) as R
    }
  }
}

internal val LOG = logger<FrontendActionUpdateInterceptor>()

// Reuses the children computed for a group within the same interceptor context; delegating groups are never cached
private suspend fun childrenCached(group: ActionGroup, interceptorContext: InterceptorContextElement?, original: suspend () -> Array<AnAction>): Array<AnAction> {
  if (group is ActionWithDelegate<*>) return original()

  // Outside an interceptor context there is no cache, and children are computed every time.
  val cache = interceptorContext?.childrenCache ?: return original()

  // The lookup and store are separate steps, so two concurrent callers may both run original, and
  // the later store is kept.
  return cache[group] ?: original().also { cache[group] = it }
}

// For "GoToAction" the presentation is requested from the backend directly, otherwise the response comes from the coroutine context
private suspend fun expandResponse(event: AnActionEvent, backendActionId: String): AsyncActionGroupExpandResponse? {
  if (event.place == "GoToAction") {

    val dataContext = event.dataContext

    // Any missing link here yields null, which updateAction treats as a missing model.
    val session = dataContext.frontendAppSession ?: return null
    val protocol = session.protocol ?: return null
    val updateModel = protocol.asyncActionsModel.update ?: return null

    val request = readAction { createActionUpdateRequest(backendActionId, event.place, event.dataContext, event.isFromActionToolbar, null) }
    val model = updateModel.startSuspending(request)

    return model?.let {
      // Wraps the single presentation with empty children and inline lists, so callers can look it
      // up by id as in a group response.
      AsyncActionGroupExpandResponse(listOf(ActionIdAndPresentationModel(backendActionId, it)), emptyList(), emptyList())
    }
  }

  // Outside GoToAction the response must already be in the context, as it is in the slow pass and
  // in runUpdateSessionForInputEvent.
  val responseElement = currentCoroutineContext()[AsyncActionGroupExpandResponseElement] ?: throw AssertionError("AsyncActionGroupExpandResponseElement not set")

  return responseElement.value.await()
}

/**
 * Enabled and visible are always overwritten. Text, description, search tag and secondary text
 * change only when the model has them.
 */
fun applyPresentationModel(action: AnAction?, presentation: Presentation, model: PresentationModel) {
  presentation.isEnabled = model.isEnabled
  presentation.isVisible = model.isVisible

  if (model.description != null) presentation.description = model.description
  if (model.text != null) presentation.text = Executor.shortenNameIfNeeded(model.text)

  val updatedIcon = model.icon
  // A null model icon restores the action's template icon, or keeps the current icon when action
  // is null. A model icon whose inner icon is null clears the icon.
  val icon = if (updatedIcon == null) (if (action == null) presentation.icon else action.templatePresentation.icon) else updatedIcon.icon?.fromModel()
  presentation.icon = icon

  if (action is Toggleable) {
    Toggleable.setSelected(presentation, model.toggleableSelected)
  }

  if (model.executionStatus != null) presentation.putClientProperty(ExecutorActionStatus.KEY, model.executionStatus.fromModel())

  // The ALWAYS_VISIBLE and SUPPRESS_SUBMENU properties are only ever set to true here, never
  // cleared, while the other group flags are copied as given.
  if (action is ActionGroup) {
    presentation.isPerformGroup = model.isPerformGroup
    presentation.isPopupGroup = model.isPopupGroup

    if (model.isAlwaysVisible) presentation.putClientProperty(ActionMenu.ALWAYS_VISIBLE, true)
    if (model.isSuppressSubmenu) presentation.putClientProperty(ActionMenu.SUPPRESS_SUBMENU, true)

    presentation.isHideGroupIfEmpty = model.isHideGroupIfEmpty
    presentation.isDisableGroupIfEmpty = model.isDisableGroupIfEmpty
  }

  if (model.searchTag != null) {
    presentation.putClientProperty(ActionUtil.SEARCH_TAG, model.searchTag)
  }

  if (model.secondaryText != null) {
    presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, model.secondaryText)
  }
}

/**
 * Maps each protocol status one-to-one onto the matching executor status.
 */
private fun ExecutorStatusModel.fromModel(): ExecutorActionStatus = when (this) {
    ExecutorStatusModel.NORMAL -> ExecutorActionStatus.NORMAL
    ExecutorStatusModel.LOADING -> ExecutorActionStatus.LOADING
    ExecutorStatusModel.RUNNING -> ExecutorActionStatus.RUNNING
  }
