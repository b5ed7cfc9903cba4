// Stand-in for the host platform: the action updater, its sessions and helpers.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.keymap.impl.UpdateResult
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking

object Utils {
  fun operationName(action: Any, operation: String?, place: String?): String = "${action.javaClass.name}#$operation@$place"

  suspend fun expandActionGroupSuspend(
    group: ActionGroup,
    presentationFactory: PresentationFactory,
    context: DataContext,
    place: String,
    isToolbarAction: Boolean = false,
  ): List<AnAction> {
    val session = SuspendingUpdateSession(presentationFactory, context, place, isToolbarAction)
    return session.interceptor.expandActionGroup(presentationFactory, context, place, group, isToolbarAction, session) {
      session.expand(group)
    }
  }

  /** The first action that is enabled after its update, or null. */
  suspend fun runUpdateSessionForInputEvent(actions: List<AnAction>, context: DataContext, place: String): UpdateResult? {
    val session = SuspendingUpdateSession(PresentationFactory(), context, place, false)
    return session.interceptor.runUpdateSessionForInputEvent(actions, place, context, session) { list ->
      list.firstNotNullOfOrNull { action ->
        session.update(action)?.takeIf { it.presentation.isEnabled }?.let { UpdateResult(action, it) }
      }
    }
  }
}

/** One presentation per action, first a copy of its template presentation. */
class PresentationFactory {
  private val presentations = ConcurrentHashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation = presentations.computeIfAbsent(action) { it.templatePresentation.clone() }
}

/** Thrown by an interceptor step to leave its action out of the current walk. */
class SkipOperation(operation: String) : RuntimeException(operation)

/** The stand-in knows no promoters, so the order stays. */
@Suppress("UNUSED_PARAMETER")
suspend fun rearrangeByPromoters(actions: List<AnAction>, context: DataContext): List<AnAction> = actions

object ActionMenu {
  val ALWAYS_VISIBLE: Key<Boolean> = Key.create("ALWAYS_VISIBLE")
  val SUPPRESS_SUBMENU: Key<Boolean> = Key.create("SUPPRESS_SUBMENU")
}

object SimpleDataContext {
  /** Answers [key] with [value] and asks [parent] for any other key. */
  fun <T> getSimpleContext(key: DataKey<in T>, value: T, parent: DataContext = DataContext.EMPTY_CONTEXT): DataContext =
    object : DataContext {
      @Suppress("UNCHECKED_CAST")
      override fun <R> getData(dataKey: DataKey<R>): R? = if (dataKey == key) value as R else parent.getData(dataKey)
    }
}

private val INTERCEPTORS = ExtensionPointName<ActionUpdaterInterceptor>("com.intellij.actionUpdaterInterceptor")

private object PassThrough : ActionUpdaterInterceptor

/** The context of the suspending step that is running non-suspend action code on this thread. */
private val callerContext = ThreadLocal<CoroutineContext?>()

private suspend fun <T> withCallerContext(block: () -> T): T {
  val previous = callerContext.get()
  callerContext.set(currentCoroutineContext())
  try {
    return block()
  }
  finally {
    callerContext.set(previous)
  }
}

class SuspendingUpdateSession internal constructor(
  private val factory: PresentationFactory,
  private val context: DataContext,
  private val place: String,
  private val isToolbarAction: Boolean,
) : UpdateSession {
  internal val interceptor = INTERCEPTORS.extensionList.firstOrNull() ?: PassThrough
  private val events = ConcurrentHashMap<AnAction, AnActionEvent>()
  private val children = ConcurrentHashMap<ActionGroup, List<AnAction>>()
  private val sharedData = HashMap<Key<*>, Any?>()

  /**
   * Computed once per session: [provider] runs blocking in the context of the update step that
   * called the action code, less its job and dispatcher (so it cannot wait on this very thread).
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> sharedDataSuspend(key: Key<T>, provider: suspend () -> T): T {
    synchronized(sharedData) { if (key in sharedData) return sharedData[key] as T }
    val value = blocking(provider)
    return synchronized(sharedData) { sharedData.getOrPut(key) { value } as T }
  }

  fun dropCaches(predicate: (AnAction) -> Boolean) {
    events.keys.removeIf(predicate)
    children.keys.removeIf(predicate)
  }

  /** The factory's presentation is returned un-updated when the update was left out. */
  override fun presentation(action: AnAction): Presentation =
    (events[action] ?: blocking { update(action) })?.presentation ?: factory.getPresentation(action)

  override fun children(group: ActionGroup): List<AnAction> = children[group] ?: blocking { groupChildren(group) }.orEmpty()

  private fun <T> blocking(block: suspend () -> T): T =
    runBlocking((callerContext.get() ?: EmptyCoroutineContext).minusKey(Job).minusKey(ContinuationInterceptor)) { block() }

  private fun newEvent(action: AnAction) = AnActionEvent(context, factory.getPresentation(action), place, null, this, isToolbarAction)

  /** Null when the update was skipped or failed. */
  internal suspend fun update(action: AnAction): AnActionEvent? {
    events[action]?.let { return it }
    val event = newEvent(action)
    val updated = try {
      interceptor.updateAction(action, event) { withCallerContext { action.update(event) }; true }
    }
    catch (_: SkipOperation) {
      false
    }
    return if (updated) event.also { events[action] = it } else null
  }

  private suspend fun groupChildren(group: ActionGroup): List<AnAction>? = children[group] ?: try {
    val event = newEvent(group)
    interceptor.getGroupChildren(group, event) { withCallerContext { group.getChildren(event) } }.toList().also { children[group] = it }
  }
  catch (_: SkipOperation) {
    null
  }

  /** Visible children; non-popup groups flattened, separators kept. */
  internal suspend fun expand(group: ActionGroup): List<AnAction> = groupChildren(group).orEmpty().flatMap { child ->
    val presentation = if (child is Separator) null else update(child)?.presentation ?: return@flatMap emptyList()
    when {
      presentation == null -> listOf(child)
      !presentation.isVisible -> emptyList()
      child is ActionGroup && !presentation.isPopupGroup -> expand(child)
      else -> listOf(child)
    }
  }
}
