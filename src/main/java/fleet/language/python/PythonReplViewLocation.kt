/*
 * Serializable data class holding one project root ID, with value-based equality.
 */
package fleet.language.python

import fleet.api.ProjectRootId
import kotlinx.serialization.Serializable

@Serializable
data class PythonReplViewLocation(val projectRootId: ProjectRootId)
