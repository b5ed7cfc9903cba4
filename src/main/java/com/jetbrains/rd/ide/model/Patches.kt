package com.jetbrains.rd.ide.model

import java.awt.event.InputEvent

enum class RdPatchOperation { Put, PutContextMenu }

/**
 * Base of the steps that a backend answer carries.
 */
abstract class RdPatchItemVersion

/**
 * Asks the frontend to run its own action [actionId] on the component of [controlId].
 */
data class RdExecuteLocalActionStep(
  val actionId: String,
  val controlId: String,
  val sourceId: String?,
  val place: String,
  val inputEvent: InputEvent? = null
) : RdPatchItemVersion()

data class RdPatch(val operation: RdPatchOperation, val items: List<RdPatchItemVersion>)
