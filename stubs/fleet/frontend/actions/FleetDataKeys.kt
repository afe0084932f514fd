// Stand-in for the host editor's action data keys.
package fleet.frontend.actions

import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import noria.model.DataKey

object FleetDataKeys {
  val window = DataKey<WindowEntity>("window")
  val windowLayout = DataKey<WindowLayoutEntity>("windowLayout")
}
