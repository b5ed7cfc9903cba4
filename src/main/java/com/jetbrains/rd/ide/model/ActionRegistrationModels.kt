package com.jetbrains.rd.ide.model

/**
 * One entry of a backend registration batch.
 */
sealed class ActionRegistrationModel

sealed class ActionModelWithId : ActionRegistrationModel() {
  abstract val actionId: String
}

data class ActionAesthetics(
  val displayTextInToolbar: Boolean = false,
  val useSmallerFontForTextInToolbar: Boolean = false
)

data class IconModel(val path: String)

open class ActionModel(
  override val actionId: String,
  val text: String? = null,
  val description: String? = null,
  val icon: IconModel? = null,
  val keymapShortcutsList: List<KeymapShortcutsModel> = emptyList(),
  val remoteBehaviour: ActionBehaviourSpecificationModel? = null,
  val aesthetics: ActionAesthetics = ActionAesthetics(),
  val isDumbAware: Boolean = true
) : ActionModelWithId() {
  override fun toString(): String = "${javaClass.simpleName}($actionId)"
}

class EditorActionModel(
  actionId: String,
  val callStrategy: ActionCallStrategyKind,
  text: String? = null,
  keymapShortcutsList: List<KeymapShortcutsModel> = emptyList()
) : ActionModel(actionId, text, keymapShortcutsList = keymapShortcutsList)

class CustomComponentActionModel(actionId: String, text: String? = null) : ActionModel(actionId, text)

class ToggleActionModel(
  actionId: String,
  val isSelected: Boolean,
  text: String? = null,
  keymapShortcutsList: List<KeymapShortcutsModel> = emptyList()
) : ActionModel(actionId, text, keymapShortcutsList = keymapShortcutsList)

enum class GroupKind { Static, NonEmpty, Dynamic }

data class InlineActionsInfo(val actions: List<ActionRegistrationModel>, val searchTag: String?)

data class ChildConstraintsModel(val actionId: String, val constraints: ActionConstraintModel)

data class GroupModel(
  override val actionId: String,
  val children: List<ActionRegistrationModel> = emptyList(),
  val text: String? = null,
  val description: String? = null,
  val icon: IconModel? = null,
  val popup: Boolean = false,
  val isPerformGroup: Boolean = false,
  val kind: GroupKind = GroupKind.Static,
  val inlinesInfo: InlineActionsInfo = InlineActionsInfo(emptyList(), null),
  val actionConstraints: List<ChildConstraintsModel> = emptyList(),
  val keymapShortcutsList: List<KeymapShortcutsModel> = emptyList(),
  val aesthetics: ActionAesthetics = ActionAesthetics()
) : ActionModelWithId()

data class SeparatorModel(val text: String? = null) : ActionRegistrationModel()

/**
 * An action that the backend does not serve; [debugInfo] tells why.
 */
data class ActionStubModel(override val actionId: String, val debugInfo: String = "") : ActionModelWithId()

/**
 * A reference to an action that is already registered on the frontend.
 */
data class ActionReferenceModel(override val actionId: String) : ActionModelWithId()

enum class ActionBehaviourSpecificationModel { FrontendOnly, FrontendThenBackend, BackendOnly, BackendThenFrontend, Duplicated, Disabled }

/**
 * Where an action runs, and in which order when both sides take part.
 */
enum class ActionCallStrategyKind(val isFrontendInvolved: Boolean) {
  FrontendOnly(true),
  FrontendFirst(true),
  BackendFirst(true),
  BackendOnly(false),
  /** The backend while the session is connected, else the frontend. */
  BackendWhenAvailableByHint(true)
}

enum class AnchorModel { First, Last, Before, After }

data class ActionConstraintModel(val anchor: AnchorModel, val relativeToActionId: String? = null)

/**
 * Dynamic-id actions that the frontend registered and dropped since the last update.
 */
data class ActionRegistrationUpdate(val added: List<String>, val removed: List<String>)
