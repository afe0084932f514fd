// Stand-in for the host editor's run nodes: one entity per run, in a tree, with its status.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities

@Suppress("EnumEntryName")
enum class ShellName { bash, zsh, fish, csh, sh, pwsh, cmd }

@Suppress("EnumEntryName")
enum class RunNodeStatus { running, finished, failed, aborted }

fun RunNodeStatus.isTerminal(): Boolean = this != RunNodeStatus.running

data class RunNodeEntity(override val eid: Long) : Entity {
  companion object : EntityType<RunNodeEntity>(RunNodeEntity::class, ::RunNodeEntity) {
    val statusAttr = required<RunNodeStatus>("status")
    val parentAttr = optionalRef<RunNodeEntity>("parent")
    val commandLineAttr = required<List<String>>("commandLine")
  }

  val status by statusAttr
  val commandLine by commandLineAttr
}

/** This node and every node under it. */
fun RunNodeEntity.traverse(): List<RunNodeEntity> =
  listOf(this) + RunNodeEntity.parentAttr.entities(this).flatMap { it.traverse() }
