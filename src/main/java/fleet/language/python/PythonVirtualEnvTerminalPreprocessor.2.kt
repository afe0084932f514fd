package fleet.language.python

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.child
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.parent
import fleet.common.run.api.ShellName
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Filesystem
import fleet.python.common.conda.getCondaExecutable
import fleet.python.protocol.PythonToolchainFramework
import fleet.python.protocol.getPythonToolchainFramework
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

/**
 * On by default; stored only in local settings.
 */
val activateVirtualEnv: SettingsKey<Boolean> = SettingsKey(
  "python.terminal.activateVirtualEnv",
  true,
  Boolean.serializer(),
  false,
  where = enumSetOf(SettingsLocation.LOCAL)
)

/**
 * Returns the activate script path and, for conda only, the environment directory to activate;
 * null if the host filesystem, framework or script is missing.
 */
internal suspend fun ToolchainDescription.findActivateScript(shellName: ShellName): Pair<String, String?>? {
  val filesystem = Filesystem.lookup(fileAddress.hostId) ?: return null
  val framework = properties.getPythonToolchainFramework()

  if (framework != null && framework.isVirtualEnv) {
    val activatePath = findActivateInPath(filesystem, fileAddress, shellName)?.path ?: return null
    return if ((filesystem as FsApi).exists(activatePath)) activatePath.joinToString() to null else null
  }

  if (framework == PythonToolchainFramework.CONDA) {
    val conda = getCondaExecutable(this)
    // The conda script sits beside the conda executable, so the shell is ignored and non-Windows
    // hosts always get plain "activate".
    val condaScript = conda?.let { findActivateInPath(filesystem, it, null) }?.path ?: return null

    if (!(filesystem as FsApi).exists(condaScript)) return null

    // On Windows this is the interpreter's parent; elsewhere it is the grandparent, one level
    // above the interpreter's directory.
    val printCondaEnvPath = (
      if (filesystem.os.isWindows) fileAddress.parent()
      else fileAddress.parent()?.parent()
    )?.path

    return condaScript.joinToString() to printCondaEnvPath?.joinToString()
  }

  return null
}

private suspend fun findActivateInPath(filesystem: Filesystem, fileAddress: FileAddress, shellName: ShellName?): FileAddress? {
  return if (filesystem.os.isWindows) {
    findActivateOnWindows(filesystem as FsApi, fileAddress)
  } else {
    val virtualEnvBinPath = fileAddress.parent() ?: return null

    when (shellName) {
      // Only fish and csh get a suffixed script such as "activate.fish"; other shells use plain
      // "activate".
      ShellName.fish, ShellName.csh -> virtualEnvBinPath.child("activate.$shellName")
      else -> virtualEnvBinPath.child("activate")
    }
  }
}

private suspend fun findActivateOnWindows(fsApi: FsApi, address: FileAddress): FileAddress? {
  // "activate.bat" is looked up in two locations relative to the parent directory
  val locations = arrayOf(
                               arrayOf("activate.bat"),
                               arrayOf("Scripts", "activate.bat"),
  )

  locations.forEach {
    // Order matters: "activate.bat" beside the interpreter wins over "Scripts/activate.bat".
    val parent = address.parent() ?: return null
    val childFile = parent.child(*it) ?: return null
    if (fsApi.exists(childFile.path)) {
      return childFile
    }
  }

  return null
}

internal fun getNotActivatedCommand(exec: String): String {
  return """
  Failed to activate conda environment.
  Please open Anaconda prompt, and run "$exec init powershell" there."
""".trimIndent()
}
