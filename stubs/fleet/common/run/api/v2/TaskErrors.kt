// Stand-in for the host editor's run API: launcher params and task errors.
package fleet.common.run.api.v2

import fleet.util.Either

/** Names a launcher, which turns its params into a command line. */
class LauncherId<P>(val id: String, val launch: (P) -> CliLauncherParams)

data class CliLauncherParams(val commandLine: List<String>, val environment: Map<String, String>)

class TaskLauncherParams<P>(val launcherId: LauncherId<P>, val params: P) {
  fun launch(): CliLauncherParams = launcherId.launch(params)

  companion object {
    fun <P> new(launcherId: LauncherId<P>, params: P) = TaskLauncherParams(launcherId, params)
  }
}

data class TaskError(val message: String)

fun Either.Companion.taskError(message: String): Either<Nothing, TaskError> = error(TaskError(message))
