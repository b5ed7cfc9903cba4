package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.protocol.Protocol
import com.jetbrains.rd.util.reactive.Call
import com.jetbrains.rd.util.reactive.Signal

enum class ExecutorStatusModel { NORMAL, LOADING, RUNNING }

/**
 * A null [icon] keeps the template icon; a wrapper with a null inner icon clears it.
 */
data class PresentationIconModel(val icon: IconModel?)

data class PresentationModel(
  val isEnabled: Boolean = true,
  val isVisible: Boolean = true,
  val text: String? = null,
  val description: String? = null,
  val icon: PresentationIconModel? = null,
  val toggleableSelected: Boolean = false,
  val executionStatus: ExecutorStatusModel? = null,
  val isPerformGroup: Boolean = false,
  val isPopupGroup: Boolean = false,
  val isAlwaysVisible: Boolean = false,
  val isSuppressSubmenu: Boolean = false,
  val isHideGroupIfEmpty: Boolean = false,
  val isDisableGroupIfEmpty: Boolean = true,
  val searchTag: String? = null,
  val secondaryText: String? = null
)

data class ActionIdAndPresentationModel(val id: String, val presentation: PresentationModel)

/**
 * The children of group [id]; [constraints] match [children] by index.
 */
data class GroupIdAndChildrenModel(
  val id: String,
  val children: List<ActionRegistrationModel>,
  val constraints: List<ActionConstraintModel> = emptyList()
)

data class AsyncActionGroupExpandResponse(
  val presentations: List<ActionIdAndPresentationModel>,
  val children: List<GroupIdAndChildrenModel>,
  val inlineActions: List<GroupIdAndChildrenModel>
)

/**
 * What the backend needs to know of the frontend's data context: the control id of its component.
 */
data class ActionTimestampModelSet(val actionId: String, val controlId: String?)

data class ActionUpdateRequest(
  val actionId: String,
  val place: String,
  val timestamps: ActionTimestampModelSet,
  val isToolbarAction: Boolean,
  val presentationFactoryId: String?
)

data class AsyncActionRearrangeRequest(val place: String, val timestamps: ActionTimestampModelSet, val actionIds: List<String>)

data class ActionCallRequest(val actionId: String, val place: String, val timestamps: ActionTimestampModelSet)

/**
 * A component that the backend builds for a custom-component action, shown under [controlId].
 */
data class CustomComponentModel(val controlId: String, val text: String)

class AsyncActionsModel {
  val registerActions = Signal<List<ActionRegistrationModel>>()
  val syncRegisteredActions = Signal<ActionRegistrationUpdate>()
  val rearrange = Call<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse?>()
  val expandGroup = Call<ActionUpdateRequest, AsyncActionGroupExpandResponse>()
  val update = Call<ActionUpdateRequest, PresentationModel?>()
  val performAction = Call<ActionCallRequest, RdPatch>()
  val getCustomComponent = Call<ActionUpdateRequest, CustomComponentModel>()
}

val Protocol.asyncActionsModel: AsyncActionsModel
  get() = getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() }
