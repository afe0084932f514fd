// Stand-in for the host editor's debugger: which task types have a debug backend.
package fleet.frontend.debug.v2

import fleet.frontend.run.api.v2.DebugBackends
import fleet.frontend.run.api.v2.TaskType
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.debugBackendTaskModifier(type: TaskType<*>, debuggerId: String) = register(DebugBackends, type, debuggerId)
