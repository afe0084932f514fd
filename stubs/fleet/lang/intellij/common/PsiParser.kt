// Stand-in for the host editor's parser registration.
package fleet.lang.intellij.common

import fleet.com.intellij.lang.Language
import fleet.com.intellij.lang.PsiBuilder
import fleet.kernel.plugins.ContributionKind

interface PsiParser {
  fun parse(builder: PsiBuilder)
}

val Parsers = ContributionKind<PsiParser>("parser")

/** The host's part of opening a file of [language]: the tree its registered parser builds. */
fun parse(language: Language, text: String) =
  PsiBuilder(text).also { fleet.kernel.plugins.Host.get(Parsers, language)?.parse(it) }.tree
