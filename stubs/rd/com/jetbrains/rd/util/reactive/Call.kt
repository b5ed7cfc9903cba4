// Stand-in for the protocol library: an in-process call answered by the handler that the other side sets.
package com.jetbrains.rd.util.reactive

class Call<Req, Res> {
  @Volatile
  private var handler: (suspend (Req) -> Res)? = null

  fun set(handler: suspend (Req) -> Res) {
    this.handler = handler
  }

  suspend fun startSuspending(request: Req): Res {
    val handler = checkNotNull(handler) { "No handler is set for this call" }
    return handler(request)
  }
}
