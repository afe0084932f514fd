// Stand-in for the host's Python launcher: the interpreter's path, then the arguments. No
// process is started.
package fleet.python.common.runv2

import fleet.api.ProjectRootId
import fleet.common.run.api.v2.CliLauncherParams
import fleet.common.run.api.v2.LauncherId
import fleet.toolchain.protocol.ToolchainDescription

data class PythonLauncherParams(
  val arguments: List<String>,
  val interpreter: ToolchainDescription,
  val projectRootId: ProjectRootId?,
)

val pythonLauncherId = LauncherId<PythonLauncherParams>("python") { params ->
  CliLauncherParams(listOf(params.interpreter.fileAddress.path.joinToString()) + params.arguments, emptyMap())
}
