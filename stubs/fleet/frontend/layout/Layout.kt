// Stand-in for the host editor's window layout: windows, their layouts and view options. Nothing
// is drawn.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

const val NEW_TOOL_ACTION_TAG = "new-tool"

data class WindowEntity(override val eid: Long) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity)
}

data class WindowLayoutEntity(override val eid: Long) : Entity {
  companion object : EntityType<WindowLayoutEntity>(WindowLayoutEntity::class, ::WindowLayoutEntity)
}

data class SharedLayoutId(val id: String)

class ShowOpts(val windowEntity: WindowEntity? = null)
