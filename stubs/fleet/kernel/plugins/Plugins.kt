// Stand-in for the host editor's plug-in loading: it creates the contribution scope, loads a
// plug-in and keeps every contribution by its kind and key, where the host's other stand-in
// parts (and tests) look it up. The host's own state (settings, toolchains, services, what its
// views show) is kept the same way.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.jetbrains.rhizomedb.ChangeScope

/** What the host loads: one object per plug-in. */
interface Plugin {
  fun ContributionScope.load()
}

class ContributionKind<T : Any>(val name: String)

/** The scope a plug-in's coroutines run in, cancelled when the plug-in is unloaded. */
class PluginScope(scope: CoroutineScope) : CoroutineScope by scope {
  fun <T> changeAsync(f: ChangeScope.() -> T): Deferred<T> = async { change(f) }
}

/** What a plug-in registers its contributions with. */
class ContributionScope(val pluginScope: PluginScope) : CoroutineScope by pluginScope {
  val contributorScope: CoroutineScope get() = pluginScope

  fun <T : Any> register(kind: ContributionKind<T>, key: Any, value: T) = Host.put(kind, key, value)
}

object Host {
  private val contributions = linkedMapOf<ContributionKind<*>, LinkedHashMap<Any, Any>>()
  private val pluginScopes = mutableMapOf<Plugin, PluginScope>()

  /** Forgets everything the host kept, then loads [plugin] with its coroutines in [scope]. */
  fun load(plugin: Plugin, scope: CoroutineScope): ContributionScope {
    contributions.clear()
    Db.reset()
    val pluginScope = PluginScope(CoroutineScope(scope.coroutineContext + SupervisorJob()))
    pluginScopes[plugin] = pluginScope
    return ContributionScope(pluginScope).apply { with(plugin) { load() } }
  }

  fun <T : Any> put(kind: ContributionKind<T>, key: Any, value: T) {
    contributions.getOrPut(kind) { linkedMapOf() }[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> all(kind: ContributionKind<T>): Map<Any, T> = contributions[kind].orEmpty() as Map<Any, T>

  fun <T : Any> get(kind: ContributionKind<T>, key: Any): T? = all(kind)[key]

  fun kinds(): Map<String, Collection<Any>> = contributions.entries.associate { it.key.name to it.value.keys }

  internal fun scopeOf(plugin: Plugin): PluginScope = pluginScopes[plugin] ?: error("$plugin is not loaded")
}

fun findPluginScope(plugin: Plugin): PluginScope = Host.scopeOf(plugin)

/** Runs [block] in [scope] once this entity is deleted. */
fun Entity.onDispose(scope: CoroutineScope, block: suspend () -> Unit) {
  scope.launch {
    waitFor { !exists() }
    block()
  }
}
