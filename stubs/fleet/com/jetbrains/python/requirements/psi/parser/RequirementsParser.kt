// Stand-in for the host's requirements-file parser: the grammar is not rebuilt; all of the input
// becomes one node of the root type.
package fleet.com.jetbrains.python.requirements.psi.parser

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType

class RequirementsParser {
  fun parseLight(root: IElementType, builder: PsiBuilder) = builder.doneAll(root)
}
