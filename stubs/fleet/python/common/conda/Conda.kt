// Stand-in for the host's conda support: the conda executable that the interpreter's properties
// name.
package fleet.python.common.conda

import fleet.api.FileAddress
import fleet.toolchain.protocol.ToolchainDescription

const val CONDA_EXECUTABLE_PROPERTY = "condaExecutable"

fun getCondaExecutable(toolchain: ToolchainDescription): FileAddress? =
  toolchain.properties[CONDA_EXECUTABLE_PROPERTY]?.let { FileAddress(toolchain.fileAddress.hostId, FileAddress.local(it).path) }
