/*
 * Adapts RequirementsParser to PsiParser, reusing one parser instance and always parsing under the
 * shared RequirementsFileElementType.INSTANCE root.
 */
package fleet.language.python

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.jetbrains.python.requirements.psi.parser.RequirementsParser
import fleet.lang.intellij.common.PsiParser

internal class RequirementsParserDef() : PsiParser {
  private val parser = RequirementsParser()
  override fun parse(builder: PsiBuilder) {
    parser.parseLight(RequirementsFileElementType.INSTANCE, builder)
  }
}
