// Stand-in for the host editor's settings keys.
package fleet.common.settings

import kotlinx.serialization.KSerializer

enum class SettingsLocation { LOCAL, WORKSPACE, USER }

class SettingsKey<T>(
  val name: String,
  val default: T,
  val serializer: KSerializer<T>,
  val deprecated: Boolean,
  val where: Set<SettingsLocation> = SettingsLocation.entries.toSet(),
)
