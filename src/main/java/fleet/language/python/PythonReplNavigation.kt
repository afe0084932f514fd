/*
 * Opens the Python REPL view for a lone project root. The callback launches the navigation in the
 * contribution scope, so the perform call does not wait for it. The navigation builds a view
 * location from the root's id and shows the REPL view in the window read from the perform scope.
 */
package fleet.language.python

import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.launch
import noria.model.PerformScope
import noria.model.Requirement

internal class SingleRootReplCallback(
  private val contributionScope: ContributionScope,
  private val roots: List<SharedProjectRootEntity>,
  private val window: Requirement<WindowEntity>,
) : (PerformScope) -> Unit {

  override fun invoke(scope: PerformScope) {
    contributionScope.launch { PythonReplNavigation(roots, scope, window).invoke() }
  }
}

private class PythonReplNavigation(
  private val roots: List<SharedProjectRootEntity>,
  private val scope: PerformScope,
  private val window: Requirement<WindowEntity>,
) {
  suspend operator fun invoke() {
    // single() throws unless exactly one root is present; PythonReplAction picks this callback
    // only in that case.
    val viewLocation = PythonReplViewLocation(roots.single().id)
    navigate(
      pythonReplViewTypeId,
      viewLocation,
      ShowOpts(
        windowEntity = scope.getValue(window),
      )
    )
  }
}
