// Stand-in for the host editor's terminal: the preprocessors that set up a new terminal's
// environment before its shell starts. No terminal or shell is started.
package fleet.frontend.run.api.terminal

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.ShellName
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host

data class TerminalEnvironment(val variables: Map<String, String> = emptyMap()) {
  fun put(name: String, value: String) = TerminalEnvironment(variables + (name to value))
}

class TerminalPreprocessorScope(val workingDir: FileAddress, val shellName: ShellName?, var environment: TerminalEnvironment = TerminalEnvironment())

interface RunTerminalPreprocessor {
  suspend fun TerminalPreprocessorScope.preprocess()
}

val TerminalPreprocessors = ContributionKind<RunTerminalPreprocessor>("terminal preprocessor")

fun TerminalPreprocessorScope.getShellName(): ShellName? = shellName

@Suppress("UNUSED_PARAMETER")
fun isShellIntegrationAvailable(shellName: ShellName, os: Os): Boolean =
  shellName == ShellName.bash || shellName == ShellName.zsh || shellName == ShellName.fish

/** The host's part of opening a terminal: each registered preprocessor sees the new terminal's scope. */
suspend fun openTerminal(workingDir: FileAddress, shellName: ShellName?): TerminalEnvironment {
  val scope = TerminalPreprocessorScope(workingDir, shellName)
  Host.all(TerminalPreprocessors).values.forEach { with(it) { scope.preprocess() } }
  return scope.environment
}
