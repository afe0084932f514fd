// Stand-in for the host's Python protocol module: the Python task kinds, interpreter properties
// and the Python backend's service. The backend itself is the host's and is not rebuilt.
package fleet.python.protocol

import fleet.api.ProjectRootId
import fleet.common.topology.ServiceKind
import fleet.frontend.run.api.v2.TaskType
import fleet.schema.frontend.api.SchemaDataKind
import fleet.toolchain.common.api.ToolchainKey

val PYTHON_EXECUTABLE_KEY = ToolchainKey("python.executable")

const val pyDebuggerId = "python.debugger"

data class PythonRunTask(val file: String? = null, val module: String? = null, val arguments: List<String> = emptyList()) {
  companion object {
    val TYPE = TaskType<PythonRunTask>("python")
  }
}

data class DjangoTask(
  val command: String,
  val manageFilePath: String? = null,
  val bindHost: String? = null,
  val bindPort: Int? = null,
  val arguments: List<String> = emptyList(),
) {
  companion object {
    val TYPE = TaskType<DjangoTask>("django")
  }
}

data class FlaskTask(val target: String? = null, val arguments: List<String> = emptyList()) {
  companion object {
    val TYPE = TaskType<FlaskTask>("flask")
  }
}

data class FastApiTask(val module: String, val application: String, val arguments: List<String> = emptyList()) {
  companion object {
    val TYPE = TaskType<FastApiTask>("fastapi")
  }
}

enum class PythonToolchainFramework(val isVirtualEnv: Boolean) { VIRTUALENV(true), CONDA(false) }

const val FRAMEWORK_PROPERTY = "framework"

fun Map<String, String>.getPythonToolchainFramework(): PythonToolchainFramework? =
  get(FRAMEWORK_PROPERTY)?.let { PythonToolchainFramework.valueOf(it) }

/** The Python backend's service. */
interface PythonApi {
  suspend fun findDjangoCommands(projectRootId: ProjectRootId): List<String>
  suspend fun expandDjangoCommand(projectRootId: ProjectRootId, pattern: String, limit: Int): List<String>

  companion object : ServiceKind<PythonApi>("python")
}

object PyFilePath : SchemaDataKind("pyFilePath")
object PyTestTargetsEntry : SchemaDataKind("pyTestTargetsEntry")
object DjangoCommand : SchemaDataKind("djangoCommand")

enum class TestFramework {
  UNITTEST, PYTEST;

  override fun toString() = name.lowercase()
}

enum class TargetType {
  PATH, PYTHON, CUSTOM;

  override fun toString() = name.lowercase()
}
