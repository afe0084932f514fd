// Stand-in for the host editor's run-anything popup: providers keyed by their prefix. The host
// titles each entry with the command string of the data that `expands` gave, and asks `provides`
// for the tasks of a picked entry. Nothing is drawn.
package fleet.frontend.run.api.v2

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.TaskError
import fleet.frontend.icons.IconKey
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import fleet.util.async.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RunAnythingEntry(val title: String)

class ProvidedTask(
  val taskInfo: Either<Task<*>, TaskError>,
  val additionalResolvers: Map<String, Any>,
  val displayName: Either<String, TaskError>,
  val iconOrEmoji: Either<List<IconKey>, TaskError>,
  val initContext: RunContext.() -> Unit,
)

class TasksSubscription(val tasks: Map<TaskDescriptor, ProvidedTask>, val newTasks: Flow<Map<TaskDescriptor, ProvidedTask>>)

class RunAnythingProviderBuilder<T : Any> {
  var icon: IconKey? = null
  var title: String = ""
  internal var appliesTo: (SharedProjectRootEntity) -> Boolean = { true }
  internal var expands: (String, SharedProjectRootEntity, Int) -> Flow<List<T>> = { _, _, _ -> kotlinx.coroutines.flow.emptyFlow() }
  internal var provides: ((RunAnythingEntry, SharedProjectRootEntity) -> Resource<TasksSubscription>)? = null

  fun appliesTo(f: (SharedProjectRootEntity) -> Boolean) {
    appliesTo = f
  }

  fun expands(f: (String, SharedProjectRootEntity, Int) -> Flow<List<T>>) {
    expands = f
  }

  fun provides(f: (RunAnythingEntry, SharedProjectRootEntity) -> Resource<TasksSubscription>) {
    provides = f
  }
}

class RunAnythingProvider<T : Any>(val prefix: String, private val data: KSerializer<T>, private val builder: RunAnythingProviderBuilder<T>) {
  fun appliesTo(projectRoot: SharedProjectRootEntity) = builder.appliesTo(projectRoot)

  fun expand(pattern: String, projectRoot: SharedProjectRootEntity, limit: Int): Flow<List<RunAnythingEntry>> =
    builder.expands(pattern, projectRoot, limit).map { list ->
      list.map { RunAnythingEntry(Json.encodeToJsonElement(data, it).jsonObject.values.single().jsonPrimitive.content) }
    }

  fun provide(entry: RunAnythingEntry, projectRoot: SharedProjectRootEntity): TasksSubscription? = builder.provides?.invoke(entry, projectRoot)?.value
}

val RunAnythingProviders = ContributionKind<RunAnythingProvider<*>>("run anything provider")

fun <T : Any> ContributionScope.projectRunAnythingProvider(prefix: String, injectedData: KSerializer<T>, configure: RunAnythingProviderBuilder<T>.() -> Unit) =
  register(RunAnythingProviders, prefix, RunAnythingProvider(prefix, injectedData, RunAnythingProviderBuilder<T>().apply(configure)))
