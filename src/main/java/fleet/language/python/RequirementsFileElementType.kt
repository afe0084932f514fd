/*
 * A file element type for the requirements language whose parsing runs RequirementsParser's light
 * parse with this type as the root.
 */
package fleet.language.python

import fleet.com.intellij.lang.Language
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IFileElementType
import fleet.com.jetbrains.python.requirements.RequirementsLanguage
import fleet.com.jetbrains.python.requirements.psi.parser.RequirementsParser

class RequirementsFileElementType(language : Language) : IFileElementType(language) {
  fun parse(builder: PsiBuilder) {
    // A new parser is created on each call, so no parser instance is reused between parses.
    RequirementsParser().parseLight(this, builder)
  }

  companion object {
    val INSTANCE: RequirementsFileElementType = RequirementsFileElementType(RequirementsLanguage.INSTANCE)
  }
}
