// Stand-in for the backend IDE: answers the protocol's calls from a table of backend actions that its caller gives it.
package backend

import com.jetbrains.rd.actions.COMPOSITE_ACTION_ID_SEPARATOR
import com.jetbrains.rd.ide.model.ActionCallRequest
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionReferenceModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionRegistrationUpdate
import com.jetbrains.rd.ide.model.ActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.CustomComponentModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdExecuteLocalActionStep
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchOperation
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.protocol.Protocol
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the backend serves: the batch it registers on connection, a presentation per action id,
 * children (a group model per group id, constraints included) and inline actions, its promotion
 * order for input events, the frontend action that running a backend action asks the frontend to
 * run, and the text of the component of a custom-component action.
 */
class BackendTable(
  val registrations: List<ActionRegistrationModel>,
  val presentations: Map<String, PresentationModel> = emptyMap(),
  val children: Map<String, GroupIdAndChildrenModel> = emptyMap(),
  val inlineActions: Map<String, List<ActionRegistrationModel>> = emptyMap(),
  val promotionOrder: List<String> = emptyList(),
  val localActions: Map<String, String> = emptyMap(),
  val components: Map<String, String> = emptyMap()
)

class BackendStandIn(private val table: BackendTable, lifetime: Lifetime) {
  val protocol = Protocol()
  val performed = CopyOnWriteArrayList<ActionCallRequest>()
  val syncUpdates = CopyOnWriteArrayList<ActionRegistrationUpdate>()
  val expandRequests = CopyOnWriteArrayList<ActionUpdateRequest>()
  val rearrangeRequests = CopyOnWriteArrayList<AsyncActionRearrangeRequest>()

  init {
    val model = protocol.asyncActionsModel
    protocol.connected.advise(lifetime) { connected ->
      if (connected) model.registerActions.fire(table.registrations)
    }
    model.syncRegisteredActions.advise(lifetime) { syncUpdates += it }
    model.update.set { table.presentations[it.actionId] }
    model.expandGroup.set { request ->
      expandRequests += request
      expand(request.actionId.split(COMPOSITE_ACTION_ID_SEPARATOR))
    }
    model.rearrange.set { request ->
      rearrangeRequests += request
      rearrange(request)
    }
    model.performAction.set { request ->
      performed += request
      val steps = listOfNotNull(table.localActions[request.actionId]?.let {
        RdExecuteLocalActionStep(it, request.timestamps.controlId.orEmpty(), request.timestamps.controlId, request.place)
      })
      RdPatch(RdPatchOperation.Put, steps)
    }
    model.getCustomComponent.set { request ->
      CustomComponentModel("component:${request.actionId}", checkNotNull(table.components[request.actionId]) { "No component for ${request.actionId}" })
    }
  }

  private fun presentationsOf(ids: Collection<String>) =
    ids.mapNotNull { id -> table.presentations[id]?.let { ActionIdAndPresentationModel(id, it) } }

  /**
   * Everything the backend knows of [ids] and of the children of the groups nested below them, at
   * any depth: the frontend reads nested groups from this one answer.
   */
  private fun expand(ids: List<String>): AsyncActionGroupExpandResponse {
    val allIds = LinkedHashSet<String>()
    fun visit(id: String) {
      // A group that contains itself is visited once.
      if (allIds.add(id)) table.children[id]?.children?.forEach { child -> (child as? ActionModelWithId)?.let { visit(it.actionId) } }
    }
    ids.forEach(::visit)
    return AsyncActionGroupExpandResponse(
      presentationsOf(allIds),
      allIds.mapNotNull { table.children[it] },
      allIds.mapNotNull { id -> table.inlineActions[id]?.let { GroupIdAndChildrenModel(id, it) } }
    )
  }

  /**
   * The requested actions that the backend knows, promoted ones first, as the children of group "".
   */
  private fun rearrange(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse {
    val known = request.actionIds.filter { it in table.presentations }
      .sortedBy { id -> table.promotionOrder.indexOf(id).let { if (it < 0) Int.MAX_VALUE else it } }
    return AsyncActionGroupExpandResponse(
      presentationsOf(known),
      listOf(GroupIdAndChildrenModel("", known.map { ActionReferenceModel(it) })),
      emptyList()
    )
  }
}
