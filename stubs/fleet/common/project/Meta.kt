// Stand-in for the host editor's project metadata: values that the host's detectors stored on a
// project root (here, what a caller stored in its meta attribute).
package fleet.common.project

import fleet.common.fs.SharedProjectRootEntity
import kotlinx.serialization.json.JsonElement

class ProjectMeta(val key: String, val actualValue: JsonElement)

fun lookupMeta(projectRoot: SharedProjectRootEntity, key: String): ProjectMeta? =
  projectRoot.meta?.get(key)?.let { ProjectMeta(key, it) }
