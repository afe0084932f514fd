package fleet.language.python

import fleet.common.debug.DebugSessionEntity
import fleet.frontend.navigation.viewEntity

object PythonConsoleSessionPair : (PythonConsoleEntity) -> Pair<Long?, DebugSessionEntity> {
  override fun invoke(it: PythonConsoleEntity): Pair<Long?, DebugSessionEntity> {
    // Null when the console has no view entity; the session is still returned.
    val timestamp = it.viewEntity?.viewTypeFocusCounter
    val sessionEntity = it.notebook.sessionEntity
    return timestamp to sessionEntity
  }
}
