// Stand-in for the host editor's actions: an action builds its presenter from the data it requires;
// the host's part of an action is evaluating its presenter and performing its callback.
package noria.model

import fleet.frontend.icons.IconKey
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host

class DataKey<T : Any>(val name: String)

class ActionContext(private val values: Map<DataKey<*>, Any> = emptyMap()) {
  fun <T : Any> put(key: DataKey<T>, value: T) = ActionContext(values + (key to value))

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: DataKey<T>): T? = values[key] as T?
}

class Requirement<T : Any>(val key: DataKey<T>)

class PerformScope(val context: ActionContext) {
  fun <T : Any> getValue(requirement: Requirement<T>): T = context[requirement.key] ?: error("No ${requirement.key.name}")
}

class DynamicScope {
  var icon: IconKey? = null
    private set
  var callback: (PerformScope.() -> Unit)? = null
    private set

  fun setIcon(icon: IconKey) {
    this.icon = icon
  }

  fun callback(f: PerformScope.() -> Unit) {
    callback = f
  }
}

class Presenter(val update: DynamicScope.() -> Unit)

class ActionBuilder {
  val tags = mutableListOf<String>()

  fun tags(vararg tags: String) {
    this.tags += tags
  }

  fun <T : Any> required(key: DataKey<T>) = Requirement(key)

  fun dynamic(f: DynamicScope.() -> Unit) = Presenter(f)
}

val Actions = ContributionKind<(ActionBuilder) -> Presenter>("action")

/** The host's part of an action: evaluates its presenter, then performs its callback if it has one. */
fun performAction(id: String, context: ActionContext): Boolean {
  val action = Host.get(Actions, id) ?: error("No action $id")
  val callback = DynamicScope().apply(action(ActionBuilder()).update).callback ?: return false
  PerformScope(context).callback()
  return true
}
