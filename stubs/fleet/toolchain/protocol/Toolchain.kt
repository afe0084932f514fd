// Stand-in for the host editor's toolchain protocol.
package fleet.toolchain.protocol

import fleet.api.FileAddress

data class ToolchainDescription(val fileAddress: FileAddress, val properties: Map<String, String>)
