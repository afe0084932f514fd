/*
 * Tests the Python REPL flow against the host. It covers opening REPL views through the action and
 * the goto panel, attaching a debug session to each console, routing debug frames, deleting on
 * close, selecting sessions on focus and rendering exception breakpoint settings. Helpers create
 * Python project roots, optionally with an interpreter. They poll with eventually for consoles and
 * sessions, because these appear asynchronously.
 */
package fleet.language.python

import androidx.compose.foundation.layout.Shown
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugConsoleCopyOutputEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeStatus
import fleet.compose.theme.components.ShownText
import fleet.compose.theme.components.checkbox.ShownCheckbox
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.debug.ExceptionBreakpointRenderers
import fleet.frontend.debug.NotebookFrames
import fleet.frontend.debug.SelectedProcess
import fleet.frontend.debug.reportActiveDebugFrame
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.navigation.closeView
import fleet.frontend.navigation.focusView
import fleet.frontend.navigation.viewEntity
import fleet.frontend.ui.gotoPanel.GotoPanel
import fleet.kernel.change
import fleet.kernel.plugins.Host
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.debug.PyExceptionBreakpoint
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.toolchain.common.api.registerToolchain
import fleet.toolchain.protocol.ToolchainDescription
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import noria.model.ActionContext
import noria.model.performAction
import org.junit.jupiter.api.Timeout

@Timeout(30)
class ReplJobsTest {
  /**
   * Creates a root whose folder is /id, with the Python configurator. With interpreter set, it
   * first registers /id/venv/bin/python as that folder's Python executable.
   */
  private suspend fun root(id: String, interpreter: Boolean = true): SharedProjectRootEntity {
    val folder = FileAddress.local("/$id")
    if (interpreter) registerToolchain(PYTHON_EXECUTABLE_KEY, folder, ToolchainDescription(FileAddress.local("/$id/venv/bin/python"), emptyMap()))
    return change {
      new(SharedProjectRootEntity) {
        it.set(SharedProjectRootEntity.idAttr, id)
        it.set(SharedProjectRootEntity.folderAttr, folder)
        it.set(SharedProjectRootEntity.configuratorsAttr, setOf(PYTHON_CONFIGURATOR_ID))
      }
    }
  }

  /**
   * Gives the action a fresh window and window layout; the goto callback requires a window.
   */
  private suspend fun context() = change {
    ActionContext().put(FleetDataKeys.window, new(WindowEntity)).put(FleetDataKeys.windowLayout, new(WindowLayoutEntity))
  }

  /**
   * Waits for a console of this root that already has a view entity, meaning its view is open.
   */
  private suspend fun consoleOf(root: SharedProjectRootEntity) =
    eventually { entities(PythonConsoleEntity).firstOrNull { it.projectRoot == root && it.viewEntity != null } }

  /** The console's REPL session, once it is attached. */
  private suspend fun sessionOf(console: PythonConsoleEntity) = eventually {
    // A session belongs to a console when the notebook id built from the session's entity id leads
    // to that console.
    entities(DebugSessionEntity).firstOrNull { PythonConsoleEntity.notebookIdAttr.entity(PythonConsoleNotebookId(it.eid)) == console }
  }

  @Test
  fun `the action opens the REPL view for the only Python root`() = hostTest {
    // With no Python root, the action is not performed.
    assertFalse(performAction("python.repl", context()))
    val root = root("p1")
    // With exactly one root, the action opens that root's view directly, without the goto panel.
    assertTrue(performAction("python.repl", context()))
    val console = consoleOf(root)
    assertTrue(console.notebook.exists())
    // The view's shared layout id comes from the console entity's class name.
    assertEquals(SharedLayoutId(PythonConsoleEntity::class.toString()), console.viewEntity?.sharedLayoutId)
  }

  @Test
  fun `with two roots the goto panel lists both and opens the picked one`() = hostTest {
    root("p1")
    val second = root("p2")
    assertTrue(performAction("python.repl", context()))
    // With two roots the panel opens and lists the root ids in creation order.
    val panel = Host.get(GotoPanel.Shown, Unit)!!
    assertEquals(listOf("p1", "p2"), panel.items.map { it.text })
    panel.pick(panel.items[1])
    assertEquals(listOf(second), listOf(consoleOf(second).projectRoot))
  }

  @Test
  fun `the REPL debug session is attached to the console, or nothing without an interpreter`() = hostTest {
    val root = root("p1")
    performAction("python.repl", context())
    val console = consoleOf(root)
    val session = sessionOf(console)
    assertTrue(session.isRepl)
    assertEquals(session, console.notebook.sessionEntity)
    // The session's run node starts the root's interpreter with -m code.
    assertEquals(listOf("/p1/venv/bin/python", "-m", "code"), (session.parent as RunNodeEntityWrapper).runNodeEntity.commandLine)
    // Exactly one copy-output entity is tied to the session.
    assertEquals(1, DebugConsoleCopyOutputEntity.sessionEntityAttr.entities(session).size)
    // The new session becomes the selected process once it is attached.
    assertEquals(session, eventually { Host.get(SelectedProcess, Unit) })

    // The second root has no interpreter. Its console still exists, but after a short wait there
    // is still only the first session and its single breakpoint.
    val bare = root("p2", interpreter = false)
    performAction("python.repl", context())
    Host.get(GotoPanel.Shown, Unit)!!.let { it.pick(it.items[1]) }
    val bareConsole = consoleOf(bare)
    delay(200)
    assertEquals(listOf(session), entities(DebugSessionEntity))
    assertEquals(1, entities(DebugBreakpointEntity).size)
    assertTrue(bareConsole.exists())
  }

  @Test
  fun `debug frames reach the console of a REPL session only`() = hostTest {
    val root = root("p1")
    performAction("python.repl", context())
    val console = consoleOf(root)
    val session = sessionOf(console)
    val frame = reportActiveDebugFrame("frame", session)
    // A frame from a REPL session reaches its console's notebook.
    assertEquals(mapOf<Any, Any>(console.notebook to frame), Host.all(NotebookFrames))

    // A frame from a non-REPL session leaves the notebook frames unchanged.
    val other = change { new(DebugSessionEntity) { it.set(DebugSessionEntity.isReplAttr, false) } }
    reportActiveDebugFrame("other", other)
    assertEquals(mapOf<Any, Any>(console.notebook to frame), Host.all(NotebookFrames))
  }

  @Test
  fun `closing the REPL view deletes the console and stops its session`() = hostTest {
    val root = root("p1")
    performAction("python.repl", context())
    val console = consoleOf(root)
    val runNode = (sessionOf(console).parent as RunNodeEntityWrapper).runNodeEntity
    val notebook = console.notebook
    // One breakpoint exists while the REPL session runs.
    assertEquals(1, entities(DebugBreakpointEntity).size)

    // Closing deletes the console and the notebook at once. The run abort and the breakpoint
    // removal happen later, so they are polled.
    closeView(console.viewEntity!!)
    assertFalse(console.exists())
    assertFalse(notebook.exists())
    eventually { runNode.takeIf { it.status == RunNodeStatus.aborted } }
    eventually { entities(DebugBreakpointEntity).takeIf { it.isEmpty() } }
    // Deleting the same console a second time returns false.
    assertFalse(change { DeletePythonConsoleChange(console)(this) })
  }

  @Test
  fun `focusing a REPL view selects its session`() = hostTest {
    root("p1")
    root("p2")
    val panel = performAction("python.repl", context()).let { Host.get(GotoPanel.Shown, Unit)!! }
    // Picking both items opens one console per root.
    panel.pick(panel.items[0])
    panel.pick(panel.items[1])
    val (first, second) = listOf("p1", "p2").map { id -> eventually { entities(PythonConsoleEntity).firstOrNull { it.projectRoot.id == id && it.viewEntity != null } } }
    val firstSession = sessionOf(first)
    val secondSession = sessionOf(second)

    // Each focus selects that console's session, replacing the earlier selection.
    focusView(first.viewEntity!!)
    assertEquals(firstSession, Host.get(SelectedProcess, Unit))
    focusView(second.viewEntity!!)
    assertEquals(secondSession, Host.get(SelectedProcess, Unit))
  }

  @Test
  fun `exception breakpoint settings show and store the Python flags`() = hostTest {
    val renderer = Host.get(ExceptionBreakpointRenderers, "python")!!
    val breakpoint = change {
      new(DebugBreakpointEntity) { it.set(DebugBreakpointEntity.debugBreakpointAttr, PyExceptionBreakpoint(true, false, true)) }
    }
    // The settings view is flattened into its shown components: a header, then three checkboxes in
    // the order of the breakpoint's three flags.
    val shown = Shown.of(renderer.settingsView(breakpoint)!!)
    assertEquals(ShownText("Activation policy", TextStyleKeys.header3), shown.first())
    val checkboxes = shown.filterIsInstance<ShownCheckbox>()
    assertEquals(listOf("On termination" to true, "On raise" to false, "Ignore library files" to true), checkboxes.map { it.text to it.checked })

    // Clicking the second checkbox turns on onRaise. The value is stored asynchronously, so it is
    // polled.
    checkboxes[1].click()
    assertEquals(PyExceptionBreakpoint(true, true, true), eventually { breakpoint.debugBreakpoint.takeIf { (it as PyExceptionBreakpoint).onRaise } })
    val other = change { new(DebugBreakpointEntity) { it.set(DebugBreakpointEntity.debugBreakpointAttr, object : FleetBreakpoint {}) } }
    // A breakpoint that is not a Python exception breakpoint gets no settings view.
    assertNull(renderer.settingsView(other))
  }
}
