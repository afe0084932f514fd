package fleet.language.python

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.SharedChangeScope

fun SharedChangeScope.setRunNodeAborted(root: RunNodeEntity, node: RunNodeEntity) {
  // Marks node aborted only while root still exists.
  if (root.exists()) {
    set(node, RunNodeEntity.statusAttr, RunNodeStatus.aborted)
  }
}
