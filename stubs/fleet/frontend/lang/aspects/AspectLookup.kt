// Stand-in for the host editor's aspect lookup for a document, from the registered aspects.
package fleet.frontend.lang.aspects

import andel.editor.Document
import fleet.ast.NodeAspect
import fleet.ast.NodeAspectProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.lang.NodeAspects
import fleet.kernel.plugins.Host

@Suppress("UNUSED_PARAMETER")
fun getNodeAspectProvider(document: Document): NodeAspectProvider =
  NodeAspectProvider(Host.all(NodeAspects).entries.associate { (key, aspect) ->
    (key as fleet.frontend.lang.NodeAspectKey).let { it.id to it.type } to aspect
  })

/** The nearest leaf that ends before [node] starts, skipping leaves with a whitespace aspect. */
fun leafLeftSkipWhitespaces(node: SyntaxNode, whitespaces: Map<IElementType, NodeAspect>): SyntaxNode? {
  val root = generateSequence(node) { it.parent() }.last()
  var offset = node.startOffset - 1
  while (offset >= 0) {
    val leaf = root.leafByOffset(offset) ?: return null
    if (leaf.type !in whitespaces) return leaf
    offset = leaf.startOffset - 1
  }
  return null
}
