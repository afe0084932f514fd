// Stand-in for the host editor's debugger protocol: breakpoints as data.
package fleet.protocol.debug

interface FleetBreakpoint {
  fun unwrap(): FleetBreakpoint = this
}

data class PyExceptionBreakpoint(
  val onTermination: Boolean,
  val onRaise: Boolean,
  val ignoreLibraryFiles: Boolean,
) : FleetBreakpoint
