/*
 * Database entity tying a Python console to a required project root and notebook. Its optional
 * transient notebookId is indexed as UNIQUE, so at most one console can hold a given id.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.debug.NotebookEntity

data class PythonConsoleEntity(override val eid: EID) : Entity {
  companion object : EntityType<PythonConsoleEntity>(PythonConsoleEntity::class, ::PythonConsoleEntity) {
    val notebookIdAttr = optionalTransient<String>("notebookId", Indexing.UNIQUE)
    val ProjectRootAttr = requiredRef<SharedProjectRootEntity>("projectRoot")
    /**
     * Both CASCADE_DELETE and CASCADE_DELETE_BY are set on this required notebook reference.
     */
    val NotebookAttr = requiredRef<NotebookEntity>("notebook", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
  }

  val projectRoot by ProjectRootAttr
  val notebook by NotebookAttr
}
