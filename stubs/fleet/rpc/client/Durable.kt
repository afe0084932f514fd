// Stand-in for the host editor's RPC client: a durable block here is just a coroutine scope,
// since the stand-in host has no connection to lose.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
