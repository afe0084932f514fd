/*
 * Invoked with a breakpoint entity, it starts a REPL run and attaches the resulting debug session
 * to the Python console. The steps run in order: request the run, find its session, arrange for
 * the session to stop, link the session to the console's notebook, add a shared copy-output
 * record, select the process in the debug view, then suspend until the run ends.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugConsoleCopyOutputEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isTerminal
import fleet.common.run.api.traverse
import fleet.frontend.debug.NotebookEntity
import fleet.frontend.debug.selectProcessInDebugView
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose

class ReplBreakpointHandler(
  private val fileAddress: FileAddress,
  private val pythonProjectRoot: SharedProjectRootEntity,
  private val pythonConsoleEntity: PythonConsoleEntity,
  private val pluginScope: PluginScope,
) : suspend (DebugBreakpointEntity) -> Unit {

  override suspend operator fun invoke(breakpoint: DebugBreakpointEntity) {
    // If the run request fails or yields null, the handler returns and does nothing else.
    val runNode = requestReplRun(fileAddress, pythonProjectRoot).await().getOrNull() ?: return
    // Walks the run node tree until a debug session shows up under one of its wrappers
    val sessionEntity = waitForNotNull {
      for (node in runNode.traverse()) {
        val sessionEntity = RunNodeEntityWrapper.runNodeEntityAttr.entities(node).firstOrNull()?.let { wrapper ->
          DebugSessionEntity.parentAttr.entities(wrapper).firstOrNull()
        }
        // The first node in traversal order that has a session wins; returning null means no
        // session exists yet.
        if (sessionEntity != null) return@waitForNotNull sessionEntity
      }
      null
    }
    suspend fun sessionStop() {
      // The cast relies on the session having been found under a run node wrapper in the traversal
      // above.
      val runNodeEntity = (sessionEntity.parent as RunNodeEntityWrapper).runNodeEntity
      stop(runNodeEntity)
    }

    // Stop the session once the console goes away, or right now if it is already gone
    if (pythonConsoleEntity.exists()) {
      pythonConsoleEntity.onDispose(pluginScope) {
        // The stop is registered only while the console exists, and then runs as a saga on the
        // session within the plugin scope.
        pluginScope.saga(sessionEntity) {
          sessionStop()
        }
      }
    }
    else {
      sessionStop()
    }

    // The notebook's session and the console's notebook id, built from the session's eid, both
    // point at the same session.
    change {
      pythonConsoleEntity.notebook.set(NotebookEntity.sessionEntityAttr, sessionEntity)
      pythonConsoleEntity.set(PythonConsoleEntity.notebookIdAttr, PythonConsoleNotebookId(sessionEntity.eid))
    }

    change {
      shared {
        new(DebugConsoleCopyOutputEntity) {
          it.set(DebugConsoleCopyOutputEntity.sessionEntityAttr, sessionEntity)
        }
      }
    }

    selectProcessInDebugView(sessionEntity)
    // The handler returns only when the session's parent reports a terminal status, so the caller
    // stays suspended for the whole run.
    waitFor {
      sessionEntity.parent.status.isTerminal()
    }
  }
}
