// Stand-in for the host editor's language and light parser builder.
package fleet.com.intellij.lang

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leaf

open class Language(val name: String) {
  override fun toString() = name
}

/** Holds the text to parse and the tree that a parser built from it. */
class PsiBuilder(val text: String) {
  var tree: SyntaxNode? = null
    private set

  /** Ends parsing with all of the input as one node of [type]. */
  fun doneAll(type: IElementType) {
    tree = leaf(type, text)
  }
}
