// Stand-in for the host editor's run system: task types and their modifiers kept per type, and the
// host's part of a run: resolving a task in a run context through its type's factory, launching
// its params into a command line, applying the type's cli modifiers, and recording the run as a
// run node (with a debug session under it for a debug run). No process is started.
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.CliLauncherParams
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.icons.IconKey
import fleet.kernel.change
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import fleet.kernel.shared
import fleet.util.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class TaskType<T : Any>(val id: String) {
  override fun toString() = id
}

class Task<T : Any>(val type: TaskType<T>, val params: T) {
  companion object {
    fun <T : Any> new(type: TaskType<T>, info: T) = Task(type, info)
  }
}

open class RunContextKey<T : Any>(val name: String)

object RunContextKeys {
  val TaskRoot = RunContextKey<FileAddress>("taskRoot")
  val projectRoot = RunContextKey<SharedProjectRootEntity>("projectRoot")

  /** The context's project root, when it has this configurator. */
  class DerivedProjectRoot(val configuratorId: String) : RunContextKey<SharedProjectRootEntity>("derivedProjectRoot")
}

class RunContext {
  private val values = mutableMapOf<RunContextKey<*>, Any>()

  fun <T : Any> put(key: RunContextKey<T>, value: T) {
    values[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: RunContextKey<T>): T? = when (key) {
    is RunContextKeys.DerivedProjectRoot -> get(RunContextKeys.projectRoot)?.takeIf { key.configuratorId in it.configurators } as T?
    RunContextKeys.TaskRoot -> (values[key] ?: get(RunContextKeys.projectRoot)?.folder) as T?
    else -> values[key] as T?
  }
}

class Required<T : Any>(val key: RunContextKey<T>)
class Optional<T : Any>(val key: RunContextKey<T>)

/** What a launcher-params factory reads the run context through. */
class TaskResolveScope(private val context: RunContext) {
  fun <T : Any> getValue(key: Required<T>): T = context[key.key] ?: error("No ${key.key.name} in the run context")
  fun <T : Any> getValue(key: Optional<T>): T? = context[key.key]
}

class PresenterBuilder {
  var icon: IconKey? = null
}

class TaskTypeBuilder<T : Any>(val type: TaskType<T>) {
  val presentation = PresenterBuilder()

  fun presenter(f: PresenterBuilder.() -> Unit) = presentation.f()
  fun <V : Any> required(key: RunContextKey<V>) = Required(key)
  fun <V : Any> optional(key: RunContextKey<V>) = Optional(key)
}

interface TaskLauncherParamsFactory<T : Any, P> {
  fun TaskResolveScope.resolve(task: Task<T>): Flow<Either<TaskLauncherParams<P>, TaskError>>
}

class CliTaskLauncherParamsFactory<T : Any>(
  @Suppress("UNUSED_PARAMETER") builder: TaskTypeBuilder<T>,
  private val f: TaskResolveScope.(Task<T>) -> Flow<Either<TaskLauncherParams<*>, TaskError>>,
) : TaskLauncherParamsFactory<T, Any?> {
  @Suppress("UNCHECKED_CAST")
  override fun TaskResolveScope.resolve(task: Task<T>) = f(task) as Flow<Either<TaskLauncherParams<Any?>, TaskError>>
}

class RegisteredTaskType<T : Any>(val builder: TaskTypeBuilder<T>, val factory: TaskLauncherParamsFactory<T, *>)

val TaskTypes = ContributionKind<RegisteredTaskType<*>>("task type")
val CliTaskModifiers = ContributionKind<(Task<*>, CliLauncherParams) -> CliLauncherParams>("cli task modifier")
val ParallelRunTaskTypes = ContributionKind<TaskType<*>>("parallel run")

fun <T : Any> ContributionScope.taskType(type: TaskType<T>, f: TaskTypeBuilder<T>.() -> TaskLauncherParamsFactory<T, *>) {
  val builder = TaskTypeBuilder(type)
  register(TaskTypes, type, RegisteredTaskType(builder, builder.f()))
}

fun <T : Any> ContributionScope.cliTaskType(type: TaskType<T>, f: TaskTypeBuilder<T>.() -> TaskLauncherParamsFactory<T, *>) =
  taskType(type, f)

fun ContributionScope.allowParallelRunModifier(type: TaskType<*>) = register(ParallelRunTaskTypes, type, type)

@Suppress("UNCHECKED_CAST")
fun <T : Any> ContributionScope.cliTaskModifier(type: TaskType<T>, f: (Task<T>, CliLauncherParams) -> CliLauncherParams) =
  register(CliTaskModifiers, type, f as (Task<*>, CliLauncherParams) -> CliLauncherParams)

/** The host's part of resolving a task: the command line it would run, or why it can't. */
@Suppress("UNCHECKED_CAST")
suspend fun <T : Any> resolveTask(task: Task<T>, context: RunContext): Either<CliLauncherParams, TaskError> {
  val registered = Host.get(TaskTypes, task.type) as RegisteredTaskType<T>? ?: error("Unknown task type ${task.type}")
  val resolved = with(registered.factory) { TaskResolveScope(context).resolve(task) }.first()
  return when (resolved) {
    is Either.Error -> resolved
    is Either.Value -> resolved.value.launch().let { launched -> Either.value(Host.get(CliTaskModifiers, task.type)?.invoke(task, launched) ?: launched) }
  }
}

val CurrentFileTasks = ContributionKind<(FileAddress) -> Task<*>?>("current file task")

/** Registers what running the current file means for [type]: its task for a file, or none. */
fun ContributionScope.currentFileTask(type: TaskType<*>, f: (FileAddress) -> Task<*>?) = register(CurrentFileTasks, type, f)

/** The host's part of "run current file": the tasks offered for [file]. */
fun currentFileTasks(file: FileAddress): List<Task<*>> = Host.all(CurrentFileTasks).values.mapNotNull { it(file) }

val DebugBackends = ContributionKind<String>("debug backend")

/**
 * Asks the host for a run of [task]: a running run node, with a debug session under it when
 * [debug] is set and the task type has a debug backend; a failure when the task does not resolve.
 */
fun CoroutineScope.requestRun(task: Task<*>, debug: Boolean, repl: Boolean, initContext: RunContext.() -> Unit): Deferred<Result<RunNodeEntity>> =
  async {
    when (val resolved = resolveTask(task, RunContext().apply(initContext))) {
      is Either.Error -> Result.failure(IllegalStateException(resolved.error.message))
      is Either.Value -> Result.success(change {
        shared {
          new(RunNodeEntity) {
            it.set(RunNodeEntity.statusAttr, RunNodeStatus.running)
            it.set(RunNodeEntity.commandLineAttr, resolved.value.commandLine)
          }.also { node ->
            if (debug && Host.get(DebugBackends, task.type) != null) {
              val wrapper = new(RunNodeEntityWrapper) { it.set(RunNodeEntityWrapper.runNodeEntityAttr, node) }
              new(DebugSessionEntity) {
                it.set(DebugSessionEntity.parentAttr, wrapper)
                it.set(DebugSessionEntity.isReplAttr, repl)
              }
            }
          }
        }
      })
    }
  }
