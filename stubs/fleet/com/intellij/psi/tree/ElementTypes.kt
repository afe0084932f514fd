// Stand-in for the host editor's element types and token sets.
package fleet.com.intellij.psi.tree

import fleet.com.intellij.lang.Language

/**
 * Unlike the IntelliJ Platform's IElementType, this stub takes no language and registers nothing,
 * so types have no registry index.
 */
open class IElementType(val debugName: String) {
  override fun toString() = debugName
}

open class IFileElementType(val language: Language) : IElementType("${language.name} file")

class TokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?) = type in types

  companion object {
    @JvmStatic
    fun create(vararg types: IElementType) = TokenSet(types.toSet())
  }
}
