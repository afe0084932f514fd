// Stand-in for the host editor's project roots: the folders open in a workspace, with their
// configurators and metadata.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.parent
import fleet.common.topology.ServiceHandle
import fleet.common.topology.ServiceKind
import fleet.common.topology.all
import kotlinx.serialization.json.JsonElement

data class SharedProjectRootEntity(override val eid: Long) : Entity {
  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val idAttr = required<ProjectRootId>("id")
    val folderAttr = required<FileAddress>("folder")
    val configuratorsAttr = required<Set<String>>("configurators")
    val metaAttr = optional<Map<String, JsonElement>>("meta")
  }

  val id by idAttr
  val folder by folderAttr
  val configurators by configuratorsAttr
  val meta by metaAttr
}

/** The project root with [configurator] whose folder holds [address]. */
fun lookupProjectRoot(address: FileAddress, configurator: String): SharedProjectRootEntity? =
  generateSequence(address) { it.parent() }.firstNotNullOfOrNull { folder ->
    entities(SharedProjectRootEntity).firstOrNull { it.folder == folder && configurator in it.configurators }
  }

fun <T : Any> projectServices(kind: ServiceKind<T>, projectRoot: SharedProjectRootEntity): List<ServiceHandle<T>> =
  kind.all().filter { it.projectRootId == null || it.projectRootId == projectRoot.id }
