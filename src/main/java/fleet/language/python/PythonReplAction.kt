/*
 * Builds the action that opens a Python REPL as a new tool. It requires a window and a window
 * layout from the action context. The presenter chooses its behaviour by counting the Python
 * project roots. With several roots it opens a goto panel to pick one, and with exactly one it
 * hands off to SingleRootReplCallback. With no roots it sets no callback.
 */
package fleet.language.python

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.NEW_TOOL_ACTION_TAG
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.plugins.ContributionScope

import noria.model.ActionBuilder
import noria.model.ActionContext
import noria.model.Presenter
import noria.model.Requirement

internal class PythonReplAction(private val contributionScope: ContributionScope) : (ActionBuilder) -> Presenter {

  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    actionBuilder.tags(NEW_TOOL_ACTION_TAG)
    val window: Requirement<WindowEntity> = actionBuilder.required(FleetDataKeys.window)
    val windowLayout: Requirement<WindowLayoutEntity> = actionBuilder.required(FleetDataKeys.windowLayout)
    return actionBuilder.dynamic {
      setIcon(IconKeys.terminal)
      val projectRoots = pythonProjectRoots
      if (projectRoots.size > 1) {
        // Several roots: let the user choose one in the goto panel
        callback {
          // The goto panel gets a fresh context that carries only the window and layout, read when
          // the callback runs.
          val fallbackActionContext = ActionContext()
            .put(FleetDataKeys.window, getValue(window))
            .put(FleetDataKeys.windowLayout, getValue(windowLayout))
          performGotoPanelAction(
            listOf(newPythonReplGotoProviderID),
            contributionScope.contributorScope,
            fallbackActionContext
          )
        }
      }
      else if (projectRoots.size == 1) {
        callback(SingleRootReplCallback(contributionScope, projectRoots, window))
      }
    }
  }
}
