// Stand-in for the host's Python element types.
package fleet.com.jetbrains.python.psi

import fleet.com.intellij.psi.tree.IElementType

open class PyElementType(debugName: String) : IElementType(debugName)

object PyFileElementType {
  val INSTANCE = IElementType("Python file")
}
