/*
 * Registers a current-file provider that turns a file with a Python extension into a run task for
 * that path, and offers nothing for any other file.
 */
package fleet.language.python.runv2

import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.currentFileTask
import fleet.kernel.plugins.ContributionScope
import fleet.language.python.schema.PY_EXT
import fleet.language.python.schema.extension
import fleet.python.protocol.PythonRunTask

/**
 * Offers running the current file when it is a Python file.
 */
internal fun ContributionScope.pythonRunCurrentFileV2() {
  currentFileTask(PythonRunTask.TYPE) { file ->
    val path = file.path.joinToString()
    if (extension(path) in PY_EXT) Task.new(PythonRunTask.TYPE, PythonRunTask(file = path)) else null
  }
}
