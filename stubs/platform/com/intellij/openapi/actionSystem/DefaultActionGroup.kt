// Stand-in for the host platform: a group with an ordered list of children.
package com.intellij.openapi.actionSystem

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  private val children = actions.toMutableList()
  private val constraints = HashMap<AnAction, Constraints>()
  private val ids = HashMap<AnAction, String>()

  /**
   * BEFORE/AFTER put the action next to the child with the relative id (the id it was added
   * under, else from [idProvider]); a relative id that no child has counts as LAST.
   */
  @Synchronized
  fun addAction(action: AnAction, constraints: Constraints, idProvider: (AnAction) -> String?) {
    val anchor = constraints.myAnchor
    val relative = if (anchor == Anchor.BEFORE || anchor == Anchor.AFTER) {
      children.indexOfFirst { (ids[it] ?: idProvider(it)).let { id -> id != null && id == constraints.myRelativeToActionId } }
    }
    else -1
    children.add(when {
      anchor == Anchor.FIRST -> 0
      relative < 0 -> children.size
      else -> if (anchor == Anchor.BEFORE) relative else relative + 1
    }, action)
    this.constraints[action] = constraints
    idProvider(action)?.let { ids[action] = it }
  }

  @Synchronized
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()

  /** The manager would resolve stubs; the stand-in has none. */
  @Suppress("UNUSED_PARAMETER")
  fun getChildren(e: AnActionEvent?, actionManager: ActionManager?): Array<AnAction> = getChildren(e)

  /** LAST for a child added without constraints, null for an action that is no child. */
  @Synchronized
  fun getConstraints(action: AnAction): Constraints? = if (action in children) constraints[action] ?: Constraints.LAST else null

  @Synchronized
  fun replaceAction(oldAction: AnAction, newAction: AnAction): Boolean {
    val index = children.indexOf(oldAction)
    if (index < 0) return false
    children[index] = newAction
    constraints.remove(oldAction)?.let { constraints[newAction] = it }
    ids.remove(oldAction)?.let { ids[newAction] = it }
    return true
  }

  /** Removes the action, and any child that was added under [id]. */
  @Synchronized
  fun remove(action: AnAction, id: String?) {
    children.removeAll { it === action || id != null && ids[it] == id }
    constraints.keys.retainAll(children.toSet())
    ids.keys.retainAll(children.toSet())
  }
}
