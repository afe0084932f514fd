/*
 * Prepares terminal sessions to activate the Python virtual env or conda env chosen for the
 * working directory, by putting an activation command or script into the terminal's environment
 * under JEDITERM_SOURCE and, for sourced scripts, JEDITERM_SOURCE_ARGS. The preprocessor checks
 * the setting, the interpreter's framework and the shell, then branches. PowerShell gets an inline
 * command, and other shells with shell integration get a script path to source. The top-level
 * helpers find activate scripts on the interpreter's filesystem and derive the conda environment
 * root from the interpreter path.
 */
package fleet.language.python

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.Os
import fleet.api.child
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.parent
import fleet.common.run.api.ShellName
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Filesystem
import fleet.frontend.run.api.terminal.RunTerminalPreprocessor
import fleet.frontend.run.api.terminal.TerminalPreprocessorScope
import fleet.frontend.run.api.terminal.getShellName
import fleet.frontend.run.api.terminal.isShellIntegrationAvailable
import fleet.frontend.settings.queryFrontendSettings
import fleet.python.common.conda.getCondaExecutable
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.python.protocol.PythonToolchainFramework
import fleet.python.protocol.getPythonToolchainFramework
import fleet.toolchain.common.api.get
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

class PythonVirtualEnvTerminalPreprocessor : RunTerminalPreprocessor {

  /**
   * Each step can end the work early, leaving the environment unchanged: the setting is off, no
   * interpreter is configured, the framework is not a virtual env or conda, or the shell name is
   * unknown.
   */
  override suspend fun TerminalPreprocessorScope.preprocess() {
    logger.debug { "Preprocess $this with python virtual env" }
    if (!queryFrontendSettings(activateVirtualEnv)) {
      return
    }

    val runtimeDescriptor = get(PYTHON_EXECUTABLE_KEY, workingDir) ?: return
    logger.debug { "Python runtime descriptor: $runtimeDescriptor" }
    val address = runtimeDescriptor.fileAddress
    val pythonToolchainFramework = runtimeDescriptor.properties.getPythonToolchainFramework()
    // Frameworks flagged isVirtualEnv and conda count; an unknown framework (null) is treated as no
    // virtual env.
    val isVirtualEnv = pythonToolchainFramework?.isVirtualEnv == true || pythonToolchainFramework == PythonToolchainFramework.CONDA
    if (!isVirtualEnv) {
      logger.debug { "No virtual env detected" }
      return
    }
    logger.debug { "Virtual env detected" }
    // Unlike the helpers below, which quietly return null, a missing filesystem here throws.
    val fs = requireNotNull(Filesystem.lookup(address.hostId)) { "No Filesystem for $address" }

    val name = getShellName() ?: return
    // PowerShell gets an inline command; other shells are handled only when shell integration is
    // available for them on this OS.
    if (name == ShellName.pwsh) {
      toTaskForPowerShell(runtimeDescriptor)
    }
    else {
      if (!isShellIntegrationAvailable(name, fs.os)) return
      logger.debug { "Search venv activation script" }
      val scriptToSource = runtimeDescriptor.findActivateScript(name)
      if (scriptToSource != null) {
        environment = environment.put("JEDITERM_SOURCE", scriptToSource.first)
        // A virtualenv script takes no argument, so the empty string is stored; for conda the
        // argument is the environment root path.
        environment = environment.put("JEDITERM_SOURCE_ARGS", scriptToSource.second ?: "")
      }
    }
  }

  /**
   * Conda gets a hook-and-activate command. Otherwise activate.ps1 beside the interpreter is run
   * with the call operator, and nothing is set if that file is absent.
   */
  private suspend fun TerminalPreprocessorScope.toTaskForPowerShell(pythonRuntimeDescriptor: ToolchainDescription) {
    logger.debug { "Generate venv activation task for powershell" }
    val fs = Filesystem.lookup(pythonRuntimeDescriptor.fileAddress.hostId) ?: return
    val pythonToolchainFramework = pythonRuntimeDescriptor.properties.getPythonToolchainFramework()

    if (pythonToolchainFramework == PythonToolchainFramework.CONDA) {
      // A conda executable that does not exist on the interpreter's filesystem counts as missing,
      // and an error-writing command is stored in its place so the terminal shows the message.
      val condaPath = getCondaExecutable(pythonRuntimeDescriptor)?.takeIf { fs.exists(it.path) }
      if (condaPath == null) {
        logger.warn("Can't find condaPath, will not activate conda")
        val message = getNotActivatedMessage("conda")
        environment = environment.put("JEDITERM_SOURCE", "Write-Error '$message'")
        return
      }
      val condaActivationScript = getCondaActivationScript(pythonRuntimeDescriptor.fileAddress, condaPath, fs.os)
      environment = environment.put("JEDITERM_SOURCE", condaActivationScript)
    } else {
      val profileFileDir = pythonRuntimeDescriptor.fileAddress.parent() ?: return
      val virtualEnvProfile = profileFileDir.child("activate.ps1") ?: return
      if (!fs.exists(virtualEnvProfile.path)) return
      environment = environment.put("JEDITERM_SOURCE", "& ${virtualEnvProfile.path.joinToString()}")
    }
  }

  /**
   * The environment root for /envs/a/bin/python is /envs/a, and for C:\envs\a\python.exe it is
   * C:\envs\a; the non-null assertions throw if the path has too few segments.
   */
  private fun getCondaActivationScript(
    pythonExePath: FileAddress,
    condaPath: FileAddress,
    os: Os,
  ): String {
    // The environment root is the interpreter's directory on Windows and one level above it elsewhere
    val environmentPath = if (os.isWindows()) {
      pythonExePath.path.parent()!!
    } else {
      pythonExePath.path.parent()!!.parent()!!
    }

    // Both paths go into single-quoted PowerShell strings, so O'Neil becomes O''Neil.
    val environmentStrPath = environmentPath.joinToString().escapeSingleQuotes()
    val condaCommand = condaPath.path.joinToString().escapeSingleQuotes()
    val errorMessage = getNotActivatedMessage(condaCommand)

    // The hook defines the conda command in the session first; a failed activation prints the
    // message instead of stopping the shell.
    return """
      & '$condaCommand' shell.powershell hook | Out-String | Invoke-Expression ; 
      try { 
        conda activate '$environmentStrPath' 
      } catch { 
        Write-Host('$errorMessage') 
      }
    """.trimIndent()
  }

  // PowerShell single-quoted strings escape a quote by doubling it
  private fun String.escapeSingleQuotes() = replace("'", "''")
}

/**
 * On by default and stored only in local settings.
 */
val activateVirtualEnv: SettingsKey<Boolean> = SettingsKey(
  "python.terminal.activateVirtualEnv",
  true,
  Boolean.serializer(),
  false,
  where = enumSetOf(SettingsLocation.LOCAL)
)

/**
 * Returns the script path to source and an optional argument, or null when the filesystem,
 * framework or script is missing.
 */
internal suspend fun ToolchainDescription.findActivateScript(shellName: ShellName): Pair<String, String?>? {
  val filesystem = Filesystem.lookup(fileAddress.hostId) ?: return null
  val framework = properties.getPythonToolchainFramework()

  // The virtual env branch is checked first, so any framework flagged isVirtualEnv takes it even
  // when conda is also possible.
  if (framework != null && framework.isVirtualEnv) {
    val activatePath = findActivateInPath(filesystem, fileAddress, shellName)?.path ?: return null
    return if (filesystem.exists(activatePath)) activatePath.joinToString() to null else null
  }

  if (framework == PythonToolchainFramework.CONDA) {
    val conda = getCondaExecutable(this)
    // Conda's own activate script is looked up beside the conda executable, with no shell name, so
    // fish and csh still get the plain script.
    val condaScript = conda?.let { findActivateInPath(filesystem, it, null) }?.path ?: return null

    if (!filesystem.exists(condaScript)) return null

    val condaEnvPath = (
      if (filesystem.os.isWindows) fileAddress.parent()
      else fileAddress.parent()?.parent()
    )?.path

    return condaScript.joinToString() to condaEnvPath?.joinToString()
  }

  return null
}

/**
 * On Windows the shell is ignored and activate.bat is searched for. Elsewhere the script sits
 * beside the given file, and fish or csh get a name suffixed with the shell, such as
 * activate.fish.
 */
private suspend fun findActivateInPath(filesystem: Filesystem, fileAddress: FileAddress, shellName: ShellName?): FileAddress? {
  return if (filesystem.os.isWindows) {
    findActivateOnWindows(filesystem, fileAddress)
  } else {
    val virtualEnvBinPath = fileAddress.parent() ?: return null

    when (shellName) {
      ShellName.fish, ShellName.csh -> virtualEnvBinPath.child("activate.$shellName")
      else -> virtualEnvBinPath.child("activate")
    }
  }
}

/**
 * Checks parent/activate.bat and then parent/Scripts/activate.bat, returning the first that
 * exists.
 */
private suspend fun findActivateOnWindows(fsApi: FsApi, address: FileAddress): FileAddress? {
  // "activate.bat" is looked up in two locations relative to the parent directory
  val locations = arrayOf(
                               arrayOf("activate.bat"),
                               arrayOf("Scripts", "activate.bat"),
  )

  locations.forEach {
    val parent = address.parent() ?: return null
    val childFile = parent.child(*it) ?: return null
    if (fsApi.exists(childFile.path)) {
      return childFile
    }
  }

  return null
}

/**
 * exec is the escaped conda path, or the literal conda when no executable was found.
 */
internal fun getNotActivatedMessage(exec: String): String {
  return """
  Failed to activate conda environment.
  Please open Anaconda prompt, and run "$exec init powershell" there."
""".trimIndent()
}
