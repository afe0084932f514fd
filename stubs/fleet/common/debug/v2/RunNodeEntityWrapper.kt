// Stand-in for the host editor's debugger: the entity that puts a debug session under a run node.
package fleet.common.debug.v2

import com.jetbrains.rhizomedb.EntityType
import fleet.common.debug.DebugSessionParent
import fleet.common.run.api.RunNodeEntity

data class RunNodeEntityWrapper(override val eid: Long) : DebugSessionParent {
  companion object : EntityType<RunNodeEntityWrapper>(RunNodeEntityWrapper::class, ::RunNodeEntityWrapper) {
    val runNodeEntityAttr = requiredRef<RunNodeEntity>("runNodeEntity")
  }

  val runNodeEntity by runNodeEntityAttr
  override val status get() = runNodeEntity.status
}
