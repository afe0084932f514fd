/*
 * Deletes a Python console entity within a database change if it still exists, and returns whether
 * a deletion happened.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

class DeletePythonConsoleChange(private val pythonConsoleEntity: PythonConsoleEntity) : (ChangeScope) -> Boolean {
  override fun invoke(change: ChangeScope): Boolean {
    if (pythonConsoleEntity.exists()) {
      change.delete(pythonConsoleEntity)
      return true
    }
    return false
  }
}
