// Stand-in for the host editor's goto panel: it shows the items of the registered providers it is
// asked for, and a caller picks one. Nothing is drawn.
package fleet.frontend.ui.gotoPanel

import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import kotlinx.coroutines.CoroutineScope
import noria.model.ActionContext
import noria.model.PerformScope

class GotoProviderId(val id: String) {
  override fun toString() = id
}

class GotoItem(val text: String, val onPick: PerformScope.() -> Unit)

val GotoProviders = ContributionKind<() -> List<GotoItem>>("goto provider")

fun ContributionScope.gotoProvider(id: GotoProviderId, items: () -> List<GotoItem>) = register(GotoProviders, id, items)

class GotoPanel(val items: List<GotoItem>, private val context: ActionContext) {
  fun pick(item: GotoItem) = PerformScope(context).(item.onPick)()

  companion object {
    val Shown = ContributionKind<GotoPanel>("goto panel")
  }
}

@Suppress("UNUSED_PARAMETER")
fun performGotoPanelAction(providers: List<GotoProviderId>, scope: CoroutineScope, context: ActionContext) {
  val items = providers.flatMap { Host.get(GotoProviders, it)?.invoke().orEmpty() }
  Host.put(GotoPanel.Shown, Unit, GotoPanel(items, context))
}
