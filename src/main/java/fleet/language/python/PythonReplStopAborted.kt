package fleet.language.python

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.SharedChangeScope

fun SharedChangeScope.setRunNodeAborted(stop: RunNodeEntity, e: RunNodeEntity) {
  // Marks e aborted only while the stop entity still exists.
  if (stop.exists()) {
    set(e, RunNodeEntity.statusAttr, RunNodeStatus.aborted)
  }
}
