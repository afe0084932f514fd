/*
 * Registers the Python run task types (scripts or modules, Django, Flask, FastAPI), each turning
 * its task params into a Python command line for the Python launcher. All four go through
 * simplePythonTaskBuilder, which looks up the Python executable for the task root and yields
 * either launcher params or a "Missing Python Interpreter" error. Each type supplies its own
 * argument list. Flask also gets FLASK_APP set through a modifier, and every type is hooked to the
 * Python debugger.
 */
package fleet.language.python.runv2

import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.taskError
import fleet.frontend.debug.v2.debugBackendTaskModifier
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.frontend.run.api.v2.TaskTypeBuilder
import fleet.frontend.run.api.v2.allowParallelRunModifier
import fleet.frontend.run.api.v2.cliTaskModifier
import fleet.frontend.run.api.v2.cliTaskType
import fleet.frontend.run.api.v2.taskType
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.common.runv2.PythonLauncherParams
import fleet.python.common.runv2.pythonLauncherId
import fleet.python.protocol.DjangoTask
import fleet.python.protocol.FastApiTask
import fleet.python.protocol.FlaskTask
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.python.protocol.PythonRunTask
import fleet.python.protocol.pyDebuggerId
import fleet.toolchain.common.api.get
import fleet.util.Either

fun ContributionScope.runV2() {
  pythonRunTask()
  djangoTask()
  djangoRunAnythingProvider()
  flaskTask()
  fastApiTask()
  pythonRunCurrentFileV2()
}

private fun ContributionScope.pythonRunTask() {
  cliTaskType(PythonRunTask.TYPE) {
    presenter {
      icon = IconKeys.FileTypes.python
    }
    simplePythonTaskBuilder { task ->
      collectArguments(task)
    }
  }
  debugBackendTaskModifier(PythonRunTask.TYPE, pyDebuggerId)
}

private fun ContributionScope.djangoTask() {
  cliTaskType(DjangoTask.TYPE) {
    presenter {
      icon = IconKeys.FileTypes.django
    }

    simplePythonTaskBuilder { task ->
      collectArguments(task)
    }
  }
  debugBackendTaskModifier(DjangoTask.TYPE, pyDebuggerId)
}

private fun ContributionScope.flaskTask() {
  taskType(FlaskTask.TYPE) {
    presenter {
      icon = IconKeys.FileTypes.flask
    }
    // The Flask app is not passed in argv here; the modifier below supplies it through the
    // environment.
    simplePythonTaskBuilder { task -> listOf("-m", "flask", "run") + task.arguments }
  }
  allowParallelRunModifier(FlaskTask.TYPE)
  cliTaskModifier(FlaskTask.TYPE) { task, launcherParams ->
    val target = task.params.target
    if (target.isNullOrBlank()) {
      launcherParams
    }
    else {
      // Map addition replaces any FLASK_APP already in the environment with the task's target.
      launcherParams.copy(environment = launcherParams.environment + mapOf("FLASK_APP" to target))
    }
  }
  debugBackendTaskModifier(FlaskTask.TYPE, pyDebuggerId)
}

private fun ContributionScope.fastApiTask() {
  cliTaskType(FastApiTask.TYPE) {
    presenter {
      icon = IconKeys.FileTypes.fastapi
    }

    simplePythonTaskBuilder { task ->
      listOf("-m", "uvicorn") + task.arguments + listOf("${task.module}:${task.application}")
    }
  }
  debugBackendTaskModifier(FastApiTask.TYPE, pyDebuggerId)
}

private fun <T : Any> TaskTypeBuilder<T>.simplePythonTaskBuilder(argumentsCollector: (T) -> List<String>,
): TaskLauncherParamsFactory<T, *> {
  // The task root is mandatory for the interpreter lookup, while the derived project root may be
  // absent.
  val taskRootKey = required(RunContextKeys.TaskRoot)
  val derivedProjectRoot = optional(RunContextKeys.DerivedProjectRoot(PYTHON_CONFIGURATOR_ID))

  // The interpreter query is mapped into an Either and exposed as a flow of values rather than
  // computed once.
  return CliTaskLauncherParamsFactory(this) { task ->
    query {
      get(PYTHON_EXECUTABLE_KEY, getValue(taskRootKey))
    }.map { toolchainDescription ->
      if (toolchainDescription == null) {
        Either.taskError("Missing Python Interpreter")
      }
      else {
        val arguments = argumentsCollector(task.params)
        // takeIfExists drops a project root entity that no longer exists, so projectRootId becomes
        // null instead of pointing at a retracted entity.
        val projectRoot = getValue(derivedProjectRoot).takeIfExists()
        Either.value(TaskLauncherParams.new(
          launcherId = pythonLauncherId,
          params = PythonLauncherParams(
            arguments = arguments,
            interpreter = toolchainDescription,
            projectRootId = projectRoot?.id,
          )
        ))
      }
    }.asValuesFlow()
  }
}

/**
 * A file takes priority over a module. With file "a.py" and arguments ["-v"] the result is
 * ["a.py", "-v"], and with only module "pkg" it is ["-m", "pkg", "-v"].
 */
private fun collectArguments(task: PythonRunTask): List<String> {
  val argumentsList = buildList<String?> {
    if (!task.file.isNullOrEmpty()) {
      add(task.file)
    }
    else if (!task.module.isNullOrEmpty()) {
      add("-m")
      add(task.module)
    }
    else {
      // buildList is inline, so this returns from collectArguments itself. With neither a file nor
      // a module, the user arguments are discarded too.
      return emptyList()
    }

    addAll(task.arguments)
  }
  return argumentsList.filterNotNull()
}

private fun collectArguments(task: DjangoTask): List<String> {
  val argumentsList = buildList<String?> {
    if (task.manageFilePath.isNullOrEmpty()) {
      add("-m")
      add("django")
    }
    else {
      add(task.manageFilePath)
    }

    add(task.command)

    val addressPort = task.bindHost.let { bindHost ->
      if (!bindHost.isNullOrBlank()) {
        bindHost + ":" + (task.bindPort ?: "8000")
      }
      else {
        task.bindPort?.toString()
      }
    }
    if (addressPort != null) {
      // testserver expects the address as an option rather than a positional argument
      if (task.command == "testserver") {
        add("--addrport")
      }
      add(addressPort)
    }
    addAll(task.arguments)
  }

  return argumentsList.filterNotNull()
}
