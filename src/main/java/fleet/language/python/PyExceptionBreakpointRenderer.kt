/*
 * Shows the settings for a Python exception breakpoint. settingsView unwraps the entity's
 * breakpoint and, only if it is a PyExceptionBreakpoint, returns row content with a header and
 * three checkboxes. Each checkbox handler passes updateBreakpoint a function that copies the
 * breakpoint with one flag changed. updateBreakpoint hands that function to updateBreakpointChange
 * inside changeAsync on the Python plugin's scope. Checkbox states show the breakpoint as read
 * when settingsView ran.
 */
package fleet.language.python

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.debug.DebugBreakpointEntity
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.checkbox.Checkbox
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.debug.ExceptionBreakpointRenderer
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.debug.PyExceptionBreakpoint

internal class PyExceptionBreakpointRenderer : ExceptionBreakpointRenderer() {
  override val groupTitle: String = "Python"

  override fun settingsView(breakpointEntity: DebugBreakpointEntity): (RowScope.() -> Unit)? {
    // For any other breakpoint kind this returns null, so no settings view is offered.
    val pyExceptionBreakpoint = breakpointEntity.debugBreakpoint.unwrap() as? PyExceptionBreakpoint
                                ?: return null

    return {
      Column {
        UiText("Activation policy", style = TextStyleKeys.header3)
        Spacer(Modifier.height(6.dp))
        // Each lambda copies from the breakpoint that updateBreakpointChange gives it, not the
        // captured snapshot. If that breakpoint is not a PyExceptionBreakpoint, the cast throws
        // ClassCastException.
        Checkbox(checked = pyExceptionBreakpoint.onTermination,
                 onCheckedChange = { checked -> updateBreakpoint(breakpointEntity) { (it as PyExceptionBreakpoint).copy(onTermination = checked) } },
                 text = "On termination")
        Spacer(Modifier.height(2.dp))
        Checkbox(checked = pyExceptionBreakpoint.onRaise,
                 onCheckedChange = { checked -> updateBreakpoint(breakpointEntity) { (it as PyExceptionBreakpoint).copy(onRaise = checked) } },
                 text = "On raise")
        Spacer(Modifier.height(2.dp))
        Checkbox(checked = pyExceptionBreakpoint.ignoreLibraryFiles,
                 onCheckedChange = { checked -> updateBreakpoint(breakpointEntity) { (it as PyExceptionBreakpoint).copy(ignoreLibraryFiles = checked) } },
                 text = "Ignore library files")
      }
    }
  }

  /**
   * The change runs asynchronously, so it may not be applied yet when the checkbox handler
   * returns.
   */
  private fun updateBreakpoint(breakpointEntity: DebugBreakpointEntity,
                               f: (FleetBreakpoint) -> FleetBreakpoint) {
    findPluginScope(PythonPlugin).changeAsync {
      updateBreakpointChange(breakpointEntity, f)
    }
  }
}
