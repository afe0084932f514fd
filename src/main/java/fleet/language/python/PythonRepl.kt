/*
 * Drives the Python REPL consoles. A goto list of Python project roots leads to a REPL view.
 * Opening that view creates a console entity with its own notebook and launches a debug run of
 * Python's interactive console module; closing the view deletes the console. A debug session is
 * linked to its console through a notebook id built from the session's entity id, and focus
 * changes use that link to select the matching session. Entity changes happen inside change
 * blocks, with shared ones for breakpoints and run nodes.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.traverse
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.debug.NotebookEntity
import fleet.frontend.debug.renderNotebookView
import fleet.frontend.navigation.ViewContent
import fleet.frontend.navigation.ViewTypeId
import fleet.frontend.navigation.viewType
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.requestRun
import fleet.frontend.ui.gotoPanel.GotoItem
import fleet.frontend.ui.gotoPanel.GotoProviderId
import fleet.frontend.ui.gotoPanel.gotoProvider
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.shared
import fleet.protocol.debug.FleetBreakpoint
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.protocol.PythonRunTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.model.Requirement

/**
 * The project roots that have the Python configurator.
 */
internal val pythonProjectRoots: List<SharedProjectRootEntity>
  get() = entities(SharedProjectRootEntity).filter { PYTHON_CONFIGURATOR_ID in it.configurators }

internal val newPythonReplGotoProviderID = GotoProviderId("python.repl.new")

internal val pythonReplViewTypeId = ViewTypeId<PythonReplViewLocation>("python.repl")

/**
 * Lists the Python project roots; picking one opens the REPL view for it.
 */
internal fun ContributionScope.pythonReplGotoProvider() = gotoProvider(newPythonReplGotoProviderID) {
  // Each root becomes an item keyed by its id. Picking it runs the single-root callback with that
  // root alone and a window requirement.
  pythonProjectRoots.map { root ->
    GotoItem(root.id) { SingleRootReplCallback(this@pythonReplGotoProvider, listOf(root), Requirement(FleetDataKeys.window))(this) }
  }
}

/**
 * Opening a REPL view creates the console for its root, with a new notebook, and starts its REPL
 * session; closing the view deletes the console.
 */
internal fun ContributionScope.pythonReplViewType() = viewType(pythonReplViewTypeId) { location ->
  val root = SharedProjectRootEntity.idAttr.entity(location.projectRootId) ?: error("No project root ${location.projectRootId}")
  // The console and its notebook are created in one change, so the console is tied to its notebook
  // from the start.
  val console = change {
    new(PythonConsoleEntity) {
      it.set(PythonConsoleEntity.ProjectRootAttr, root)
      it.set(PythonConsoleEntity.NotebookAttr, new(NotebookEntity))
    }
  }
  // The session is started before the view content is returned, and it runs on the plug-in scope,
  // not on the view.
  startReplSession(root, console)
  ViewContent(console, PythonReplViewBuilder(console)) { PythonConsoleDeleteAction(pluginScope)(console) }
}

internal fun renderPythonReplView(entity: PythonConsoleEntity) = renderNotebookView(entity.notebook)

/**
 * Runs the console's REPL session with a breakpoint entity of its own, deleted when the session ends.
 */
private fun ContributionScope.startReplSession(root: SharedProjectRootEntity, console: PythonConsoleEntity) {
  // The session is launched on the plug-in scope so that the suspending handler does not hold up
  // opening the view. The breakpoint is deleted only after the handler returns.
  pluginScope.launch {
    // The breakpoint is created in shared state for this session alone; the tests expect one
    // breakpoint per running REPL and none after closing.
    val breakpoint = change { shared { new(DebugBreakpointEntity) } }
    ReplBreakpointHandler(root.folder, root, console, pluginScope)(breakpoint)
    change { shared { deleteBreakpointIfExists(breakpoint) } }
  }
}

/**
 * Asks the host for a debug run, in REPL mode, of Python's interactive console.
 */
internal fun requestReplRun(fileAddress: FileAddress, root: SharedProjectRootEntity): Deferred<Result<RunNodeEntity>> =
  findPluginScope(PythonPlugin).requestRun(Task.new(PythonRunTask.TYPE, PythonRunTask(module = "code")), debug = true, repl = true) {
    // The task is 'python -m code' with this file address as task root; the tests see the command
    // line as interpreter, -m, code.
    put(RunContextKeys.TaskRoot, fileAddress)
    put(RunContextKeys.projectRoot, root)
  }

/**
 * Aborts every node that the run node's traversal yields, all in one shared change.
 */
internal suspend fun stop(runNode: RunNodeEntity) = change {
  shared { runNode.traverse().forEach { setRunNodeAborted(runNode, it) } }
}

/**
 * Joins a fixed prefix and the session's entity id, for example python-console-42 for eid 42. This
 * id is the key from a debug session to its console.
 */
@Suppress("FunctionName")
internal fun PythonConsoleNotebookId(eid: EID): String = "python-console-$eid"

/**
 * A suspend callback that starts deleting the console asynchronously and waits for the deletion to
 * finish before returning.
 */
internal class PythonConsoleDeleteBlock(
  private val pythonConsoleEntity: PythonConsoleEntity,
  private val pluginScope: PluginScope,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    pluginScope.changeAsync { DeletePythonConsoleChange(pythonConsoleEntity)(this) }.await()
  }
}

/**
 * Replaces the stored breakpoint value with f applied to the current one, inside the caller's
 * change.
 */
internal fun ChangeScope.updateBreakpointChange(breakpointEntity: DebugBreakpointEntity, f: (FleetBreakpoint) -> FleetBreakpoint) =
  breakpointEntity.set(DebugBreakpointEntity.debugBreakpointAttr, f(breakpointEntity.debugBreakpoint))

/**
 * Selects the session of the console whose view got the focus last.
 */
internal suspend fun CoroutineScope.selectFocusedReplSession() {
  // Maps each REPL session to its console through the notebook id and pairs it with a timestamp.
  // Pairs without a timestamp are dropped, and the session with the latest timestamp is selected.
  // If no REPL session has a timestamp, nothing is selected.
  entities(DebugSessionEntity).filter { it.isRepl }
    .mapNotNull { PythonConsoleEntity.notebookIdAttr.entity(PythonConsoleNotebookId(it.eid)) }
    .map(PythonConsoleSessionPair)
    .mapNotNull { (timestamp, session) -> timestamp?.let { it to session } }
    .maxByOrNull { it.first }
    ?.let { selectSessionProcess(it) }
}
