// Stand-in for the host platform: coroutine helpers for the UI thread and read access.
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

/** The stand-in has no read lock. */
suspend fun <T> readAction(action: () -> T): T = action()

class ModalityState private constructor() : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this
