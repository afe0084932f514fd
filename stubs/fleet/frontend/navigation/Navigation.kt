// Stand-in for the host editor's views: view types registered by id, opening a view for a location
// (it is built and rendered once), focusing and closing it. Nothing is drawn.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host

class ViewTypeId<L : Any>(val id: String) {
  override fun toString() = id
}

class Renderer(val render: () -> Unit)

class ViewBuilder<L : Any>(val location: L) {
  var sharedLayoutId: SharedLayoutId? = null
    private set

  fun setSharedLayoutId(id: SharedLayoutId) {
    sharedLayoutId = id
  }

  @Suppress("FunctionName")
  fun Renderer(render: () -> Unit) = fleet.frontend.navigation.Renderer(render)
}

class ViewHandle<L : Any>(val location: L)

/** What opening a view of a type gives: the entity it shows, how it is built, what closing it does. */
class ViewContent<L : Any>(
  val entity: Entity,
  val builder: (ViewBuilder<L>, ViewHandle<L>) -> Renderer,
  val onClose: suspend () -> Unit,
)

val ViewTypes = ContributionKind<suspend (Any) -> ViewContent<*>>("view type")
val ViewFocusReactions = ContributionKind<suspend () -> Unit>("view focus reaction")
private val openViews = ContributionKind<ViewContent<*>>("open view")

@Suppress("UNCHECKED_CAST")
fun <L : Any> ContributionScope.viewType(id: ViewTypeId<L>, open: suspend (L) -> ViewContent<L>) =
  register(ViewTypes, id, open as suspend (Any) -> ViewContent<*>)

fun ContributionScope.onViewFocused(id: ViewTypeId<*>, reaction: suspend () -> Unit) = register(ViewFocusReactions, id, reaction)

data class ViewEntity(override val eid: Long) : Entity {
  companion object : EntityType<ViewEntity>(ViewEntity::class, ::ViewEntity) {
    val typeIdAttr = required<ViewTypeId<*>>("typeId")
    val contentAttr = requiredRef<Entity>("content")
    val windowAttr = optionalRef<WindowEntity>("window")
    val sharedLayoutIdAttr = optional<SharedLayoutId>("sharedLayoutId")
    val viewTypeFocusCounterAttr = required<Long>("viewTypeFocusCounter")
  }

  val typeId by typeIdAttr
  val sharedLayoutId by sharedLayoutIdAttr
  val viewTypeFocusCounter by viewTypeFocusCounterAttr
}

/** The view that shows this entity. */
val Entity.viewEntity: ViewEntity? get() = ViewEntity.contentAttr.entity(this)

@Suppress("UNCHECKED_CAST")
suspend fun <L : Any> navigate(id: ViewTypeId<L>, location: L, opts: ShowOpts): ViewEntity {
  val open = Host.get(ViewTypes, id) ?: error("No view type $id")
  val content = open(location) as ViewContent<L>
  val builder = ViewBuilder(location)
  val renderer = content.builder(builder, ViewHandle(location))
  val view = change {
    new(ViewEntity) {
      it.set(ViewEntity.typeIdAttr, id)
      it.set(ViewEntity.contentAttr, content.entity)
      it.set(ViewEntity.windowAttr, opts.windowEntity)
      it.set(ViewEntity.sharedLayoutIdAttr, builder.sharedLayoutId)
      it.set(ViewEntity.viewTypeFocusCounterAttr, 0L)
    }
  }
  Host.put(openViews, view, content)
  renderer.render()
  return view
}

/** Gives [view] the focus: its type's focus counter grows past every other view's of that type. */
suspend fun focusView(view: ViewEntity) {
  val counter = entities(ViewEntity).filter { it.typeId == view.typeId }.maxOf { it.viewTypeFocusCounter } + 1
  change { view.set(ViewEntity.viewTypeFocusCounterAttr, counter) }
  Host.get(ViewFocusReactions, view.typeId)?.invoke()
}

suspend fun closeView(view: ViewEntity) {
  Host.get(openViews, view)?.onClose?.invoke()
  change { delete(view) }
}
