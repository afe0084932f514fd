// Stand-in for the host editor's debug view: selecting a session's process.
package fleet.frontend.debug

import fleet.common.debug.DebugSessionEntity

fun DebugSessionEntity.selectProcessInDebugView() = selectProcessInDebugView(this)
