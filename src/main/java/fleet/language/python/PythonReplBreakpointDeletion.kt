/*
 * Deletes a debug breakpoint entity inside a shared change, but only if it still exists.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.exists
import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.SharedChangeScope

fun SharedChangeScope.deleteBreakpointIfExists(breakpointEntity: DebugBreakpointEntity) {
  if (breakpointEntity.exists()) delete(breakpointEntity)
}
