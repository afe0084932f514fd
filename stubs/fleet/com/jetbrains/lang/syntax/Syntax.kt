// Stand-in for the host editor's syntax tree: typed nodes with text, offsets, parent and children.
// The host's parsers are not rebuilt: node() and leaf() build the tree that a parser would give,
// with offsets computed from the leaves.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

class SyntaxNode internal constructor(val type: IElementType, val childNodes: List<SyntaxNode>, leafText: String?) {
  private var parentNode: SyntaxNode? = null
  val text: String = leafText ?: childNodes.joinToString("") { it.text }
  var startOffset = 0
    private set
  val endOffset get() = startOffset + text.length

  init {
    var offset = 0
    childNodes.forEach { child ->
      child.parentNode = this
      child.shift(offset)
      offset += child.text.length
    }
  }

  private fun shift(delta: Int) {
    startOffset += delta
    childNodes.forEach { it.shift(delta) }
  }

  fun parent(): SyntaxNode? = parentNode

  override fun toString() = "$type[$startOffset, $endOffset)"
}

fun node(type: IElementType, vararg children: SyntaxNode) = SyntaxNode(type, children.toList(), null)

fun leaf(type: IElementType, text: String) = SyntaxNode(type, emptyList(), text)

fun SyntaxNode.children(): Sequence<SyntaxNode> = childNodes.asSequence()

fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean) = childNodes.firstOrNull(predicate)

fun SyntaxNode.findLastChild(predicate: (SyntaxNode) -> Boolean) = childNodes.lastOrNull(predicate)

/** The siblings after this node ([next]) or before it, nearest first. */
fun SyntaxNode.siblings(next: Boolean, withItself: Boolean): Sequence<SyntaxNode> {
  val all = parent()?.childNodes ?: listOf(this)
  val index = all.indexOf(this)
  val sequence = if (next) all.drop(index + 1) else all.take(index).asReversed()
  return (if (withItself) listOf(this) + sequence else sequence).asSequence()
}

fun SyntaxNode.firstLeaf(): SyntaxNode? = if (childNodes.isEmpty()) this else childNodes.firstNotNullOfOrNull { it.firstLeaf() }

fun SyntaxNode.lastLeaf(): SyntaxNode? = if (childNodes.isEmpty()) this else childNodes.asReversed().firstNotNullOfOrNull { it.lastLeaf() }

/** The leaf that holds the character at [offset]. */
fun SyntaxNode.leafByOffset(offset: Int): SyntaxNode? =
  if (offset !in startOffset until endOffset) null
  else if (childNodes.isEmpty()) this
  else childNodes.firstNotNullOfOrNull { it.leafByOffset(offset) }

fun SyntaxNode.ancestors(withSelf: Boolean): Sequence<SyntaxNode> =
  generateSequence(if (withSelf) this else parent()) { it.parent() }
