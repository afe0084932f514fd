// Stand-in for the host editor's kernel: changes to the entity store and waiting on its state.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** A change that is shared with the other clients of the host (here, the same store). */
class SharedChangeScope : ChangeScope()

suspend fun <T> change(f: ChangeScope.() -> T): T = ChangeScope().f().also { Db.changed() }

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = SharedChangeScope().f()

@Suppress("UNUSED_PARAMETER")
fun CoroutineScope.saga(entity: Entity, block: suspend CoroutineScope.() -> Unit): Job = launch { block() }

suspend fun waitFor(condition: () -> Boolean) {
  Db.version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  var result: T? = null
  Db.version.first { result = f(); result != null }
  return result!!
}

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMillis: Long, f: () -> T?): T? =
  withTimeoutOrNull(timeoutMillis) { waitForNotNull(f) }
