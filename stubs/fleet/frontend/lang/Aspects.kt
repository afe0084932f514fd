// Stand-in for the host editor's language aspects: the registrar keeps each aspect under its
// aspect id and node type, where the host finds it.
package fleet.frontend.lang

import andel.text.TextRange
import fleet.ast.NodeAspect
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope

data class NodeAspectKey(val id: Any, val type: IElementType) {
  override fun toString() = "$id:$type"
}

val NodeAspects = ContributionKind<NodeAspect>("node aspect")

class AspectsRegistrar(private val scope: ContributionScope) {
  fun register(key: NodeAspectKey, aspect: () -> NodeAspect) = scope.register(NodeAspects, key, aspect())
}

fun ContributionScope.nodeAspects(f: AspectsRegistrar.() -> Unit) = AspectsRegistrar(this).f()

interface FoldableNodeAspect : NodeAspect {
  fun foldableRegions(node: SyntaxNode): List<TextRange>
  fun placeholder(node: SyntaxNode): String? = null
  fun defaultFolded(node: SyntaxNode, textRange: TextRange): Boolean = false

  object Id {
    override fun toString() = "foldable"
  }
}

object BraceNodeAspect : NodeAspect {
  object Id {
    override fun toString() = "brace"
  }
}

object WordNodeAspect : NodeAspect {
  override fun toString() = "word"
}

object ValueNodeAspect : NodeAspect {
  override fun toString() = "value"
}

enum class NodeIndentGuideAspect : NodeAspect {
  Regular, Declaration;

  object Id {
    override fun toString() = "indent guide"
  }
}

interface PresentableNodeAspect : NodeAspect {
  object Id {
    override fun toString() = "presentable"
  }
}

/** The text shown for a fold: [prefix], then [placeholder] or an ellipsis, then [suffix]. */
@Suppress("UNUSED_PARAMETER")
fun multilineFoldingPlaceholder(text: CharSequence, prefix: String, placeholder: String?, suffix: String): String =
  prefix + (placeholder ?: "...") + suffix
