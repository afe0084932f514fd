// Stand-in for the host editor's settings store: the value stored for a key, else its default.
package fleet.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host

private val storedSettings = ContributionKind<Any>("setting")

@Suppress("UNCHECKED_CAST")
fun <T> queryFrontendSettings(key: SettingsKey<T>): T =
  if (key.name in Host.all(storedSettings)) Host.get(storedSettings, key.name) as T else key.default

fun <T : Any> storeFrontendSetting(key: SettingsKey<T>, value: T) = Host.put(storedSettings, key.name, value)
