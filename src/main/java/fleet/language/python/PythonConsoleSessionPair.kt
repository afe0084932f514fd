/*
 * Pairs a Python console's view focus counter, which is null when it has no view entity, with its
 * notebook's debug session.
 */
package fleet.language.python

import fleet.common.debug.DebugSessionEntity
import fleet.frontend.navigation.viewEntity

object PythonConsoleSessionPair : (PythonConsoleEntity) -> Pair<Long?, DebugSessionEntity> {
  override fun invoke(console: PythonConsoleEntity): Pair<Long?, DebugSessionEntity> {
    val timestamp = console.viewEntity?.viewTypeFocusCounter
    val sessionEntity = console.notebook.sessionEntity
    return timestamp to sessionEntity
  }
}
