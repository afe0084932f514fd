// Stand-in for the host editor's reactive queries: a query reads the current state once; it does
// not re-run on changes.
package fleet.kernel.rete

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class Query<T>(val read: () -> T)

fun <T> query(f: () -> T): Query<T> = Query(f)

fun <T : Any> queryNotNull(f: () -> T?): Query<T?> = Query(f)

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { f(read()) }

fun <T> Query<T>.asValuesFlow(): Flow<T> = flow { emit(read()) }

suspend fun <T : Any> collectLatest(query: Query<T?>, body: suspend (T) -> Unit) {
  query.read()?.let { body(it) }
}
