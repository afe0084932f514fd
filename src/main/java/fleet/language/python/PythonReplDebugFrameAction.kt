/*
 * Forwards an active debug frame to the notebook of the matching Python console. It derives the
 * notebook id from the session's entity id and waits up to 5000 ms for a console with that id. The
 * lookup yields null while the session does not exist, and a warning is logged if no notebook is
 * found.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.frontend.debug.ActiveDebugFrameEntity
import fleet.frontend.debug.onActiveDebugFrameUpdated
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.rpc.client.durable

internal class PythonReplDebugFrameAction {

  suspend operator fun invoke(activeFrame: ActiveDebugFrameEntity) {
    durable {
      val debugSessionEntity = activeFrame.key.second
      // Only REPL sessions have a console whose notebook should follow the frame.
      if (!debugSessionEntity.isRepl) return@durable
      val notebookId = PythonConsoleNotebookId(debugSessionEntity.eid)
      waitForNotNullWithTimeoutOrNull(5000L) {
        if (debugSessionEntity.exists()) {
          PythonConsoleEntity.notebookIdAttr.entity(notebookId)
        }
        else null
      }?.notebook?.let {
        it.onActiveDebugFrameUpdated(activeFrame, debugSessionEntity)
      } ?: run {
        logger.warn { "Could not get PythonConsoleEntity by ActiveDebugFrameEntity with NotebookId $notebookId" }
      }
    }
  }
}
