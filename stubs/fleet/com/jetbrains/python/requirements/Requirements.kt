// Stand-in for the host's requirements-file language. Its grammar is not rebuilt: the parser wraps
// all of its input in one node of the root type.
package fleet.com.jetbrains.python.requirements

import fleet.com.intellij.lang.Language

object RequirementsLanguage {
  val INSTANCE = Language("Requirements")
}
