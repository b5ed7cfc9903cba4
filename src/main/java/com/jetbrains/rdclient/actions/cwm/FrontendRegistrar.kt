/*
 * Wraps another ActionRuntimeRegistrar: actions whose ids ActionProvider.isDynamicId accepts are
 * kept in a local weak-value map, and every other id is forwarded to the delegate. New
 * registrations and garbage-collected dynamic actions are recorded as id sets.
 * drainDynamicActionUpdates swaps those sets out and packages them as an ActionRegistrationUpdate,
 * so each poll reports only the changes since the previous one. Unregistering by id and
 * base-action lookup throw instead of delegating.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.ActionRegistrationUpdate
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference

internal class FrontendRegistrar(val delegate: ActionRuntimeRegistrar) : ActionRuntimeRegistrar {
  /**
   * Each set is swapped and added to only while holding the lock on its AtomicReference, so an id
   * cannot be added to a set that has already been drained.
   */
  val addedIds = AtomicReference(ConcurrentCollectionFactory.createConcurrentSet<String>())
  val removedIds = AtomicReference(ConcurrentCollectionFactory.createConcurrentSet<String>())
  /**
   * Values are held weakly. When an action is collected, the callback records its key as removed,
   * which is the only way a dynamic id ever becomes removed here.
   */
  val dynamicActions: ConcurrentMap<String, AnAction> = CollectionFactory.createConcurrentWeakValueMap<String, AnAction> { key -> synchronized(removedIds) { removedIds.get().add(key) } }

  fun drainDynamicActionUpdates() : ActionRegistrationUpdate? {
    val added = synchronized(addedIds) { addedIds.getAndSet(ConcurrentCollectionFactory.createConcurrentSet<String>()) }
    val removed = synchronized(removedIds) { removedIds.getAndSet(ConcurrentCollectionFactory.createConcurrentSet<String>()) }

    // Returns null when nothing changed. An id registered and then collected between drains
    // appears in both lists.
    return if (added.isEmpty() && removed.isEmpty()) null else ActionRegistrationUpdate(ArrayList(added), ArrayList(removed))
  }

  override fun unregisterActionByIdPrefix(idPrefix: String): Nothing {
    throw UnsupportedOperationException()
  }

  override fun unregisterAction(actionId: String): Nothing {
    throw UnsupportedOperationException()
  }

  override fun getBaseAction(overridingAction: OverridingAction): AnAction? {
    throw UnsupportedOperationException()
  }

  override fun registerAction(actionId: String, action: AnAction) {
    if (ActionProvider.isDynamicId(actionId)) {
      val prev = dynamicActions.put(actionId, action)
      synchronized(addedIds) { addedIds.get().add(actionId) }
      // The assertion runs after put, so a duplicate still replaces the earlier action and is
      // reported as added again.
      LOG.assertTrue(prev == null, "$actionId is already registered")
    }
    else {
      delegate.registerAction(actionId, action)
    }
  }

  override fun getActionOrStub(actionId: String): AnAction? {
    if (ActionProvider.isDynamicId(actionId)) {
      return dynamicActions.get(actionId)
    }
    else {
      return delegate.getActionOrStub(actionId)
    }
  }

  override fun getUnstubbedAction(actionId: String): AnAction? {
    if (ActionProvider.isDynamicId(actionId)) {
      return dynamicActions.get(actionId)
    }
    else {
      return delegate.getUnstubbedAction(actionId)
    }
  }

  override fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints) {
    delegate.addToGroup(group, action, constraints)
  }

  override fun replaceAction(actionId: String, newAction: AnAction) {
    LOG.assertTrue(!ActionProvider.isDynamicId(actionId), "$actionId must not be replaced")
    delegate.replaceAction(actionId, newAction)
  }

  override fun getId(action: AnAction): String? {
    // Backend actions that carry their own id answer directly, without consulting the delegate.
    return if (action is BackendActionTrait && action is ActionIdProvider) action.id else {
      delegate.getId(action)
    }
  }
}
