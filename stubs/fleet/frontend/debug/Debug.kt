// Stand-in for the host editor's debugger front end: notebooks, active frames, the debug view's
// selected process and breakpoint settings renderers. No debugger runs and nothing is drawn; what
// the debug view would show is kept so a caller can read it.
package fleet.frontend.debug

import androidx.compose.foundation.layout.RowScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host

data class NotebookEntity(override val eid: Long) : Entity {
  companion object : EntityType<NotebookEntity>(NotebookEntity::class, ::NotebookEntity) {
    val sessionEntityAttr = requiredRef<DebugSessionEntity>("sessionEntity")
  }

  val sessionEntity by sessionEntityAttr
}

data class ActiveDebugFrameEntity(override val eid: Long) : Entity {
  companion object : EntityType<ActiveDebugFrameEntity>(ActiveDebugFrameEntity::class, ::ActiveDebugFrameEntity) {
    val keyAttr = required<Pair<String, DebugSessionEntity>>("key")
  }

  val key by keyAttr
}

/** Which notebook got which frame, and which session the debug view has selected. */
val NotebookFrames = ContributionKind<ActiveDebugFrameEntity>("notebook frame")
val SelectedProcess = ContributionKind<DebugSessionEntity>("selected process")
val ActiveFrameReactions = ContributionKind<suspend (ActiveDebugFrameEntity) -> Unit>("active frame reaction")

@Suppress("UNUSED_PARAMETER")
fun NotebookEntity.onActiveDebugFrameUpdated(frame: ActiveDebugFrameEntity, session: DebugSessionEntity) =
  Host.put(NotebookFrames, this, frame)

fun selectProcessInDebugView(session: DebugSessionEntity) = Host.put(SelectedProcess, Unit, session)

fun ContributionScope.onActiveDebugFrame(id: String, reaction: suspend (ActiveDebugFrameEntity) -> Unit) =
  register(ActiveFrameReactions, id, reaction)

/** The host's part of a debugger stopping in a frame of [session]: the frame reactions run with it. */
suspend fun reportActiveDebugFrame(frameId: String, session: DebugSessionEntity): ActiveDebugFrameEntity {
  val frame = change { new(ActiveDebugFrameEntity) { it.set(ActiveDebugFrameEntity.keyAttr, frameId to session) } }
  Host.all(ActiveFrameReactions).values.forEach { it(frame) }
  return frame
}

/** The host's notebook view; draws nothing. */
@Suppress("UNUSED_PARAMETER")
fun renderNotebookView(notebook: NotebookEntity) {}

abstract class ExceptionBreakpointRenderer {
  abstract val groupTitle: String
  abstract fun settingsView(breakpointEntity: DebugBreakpointEntity): (RowScope.() -> Unit)?
}

val ExceptionBreakpointRenderers = ContributionKind<ExceptionBreakpointRenderer>("exception breakpoint renderer")
