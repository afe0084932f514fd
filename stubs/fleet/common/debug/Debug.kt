// Stand-in for the host editor's debugger entities. No debugger runs: the host's run stand-in
// creates a session for a debug run, and nothing more.
package fleet.common.debug

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.RunNodeStatus
import fleet.protocol.debug.FleetBreakpoint

/** What a debug session runs under. */
interface DebugSessionParent : Entity {
  val status: RunNodeStatus
}

data class DebugSessionEntity(override val eid: Long) : Entity {
  companion object : EntityType<DebugSessionEntity>(DebugSessionEntity::class, ::DebugSessionEntity) {
    val parentAttr = requiredRef<DebugSessionParent>("parent")
    val isReplAttr = required<Boolean>("isRepl")
  }

  val parent by parentAttr
  val isRepl by isReplAttr
}

data class DebugConsoleCopyOutputEntity(override val eid: Long) : Entity {
  companion object : EntityType<DebugConsoleCopyOutputEntity>(DebugConsoleCopyOutputEntity::class, ::DebugConsoleCopyOutputEntity) {
    val sessionEntityAttr = requiredRef<DebugSessionEntity>("sessionEntity")
  }
}

data class DebugBreakpointEntity(override val eid: Long) : Entity {
  companion object : EntityType<DebugBreakpointEntity>(DebugBreakpointEntity::class, ::DebugBreakpointEntity) {
    val debugBreakpointAttr = required<FleetBreakpoint>("debugBreakpoint")
  }

  val debugBreakpoint by debugBreakpointAttr
}
