/*
 * Selects the pair's debug session process in the debug view.
 */
package fleet.language.python

import fleet.common.debug.DebugSessionEntity
import fleet.frontend.debug.selectProcessInDebugView
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.selectSessionProcess(pair: Pair<Long, DebugSessionEntity?>) {
  // The Long half of the pair is ignored, and a null session makes this a no-op.
  pair.second?.selectProcessInDebugView()
}
