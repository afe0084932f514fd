// Stand-in for the host editor's toolchain lookup. The host's toolchain detection is not rebuilt:
// a caller registers the toolchain it has for a folder, and files under it get that one.
package fleet.toolchain.common.api

import fleet.api.FileAddress
import fleet.api.parent
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host
import fleet.toolchain.protocol.ToolchainDescription

data class ToolchainKey(val name: String) {
  val registered = ContributionKind<ToolchainDescription>("toolchain $name")
}

fun registerToolchain(key: ToolchainKey, address: FileAddress, toolchain: ToolchainDescription) = Host.put(key.registered, address, toolchain)

fun get(key: ToolchainKey, address: FileAddress): ToolchainDescription? =
  generateSequence(address) { it.parent() }.firstNotNullOfOrNull { Host.get(key.registered, it) }
