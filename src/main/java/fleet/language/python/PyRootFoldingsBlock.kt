/*
 * Builds folding regions for a Python file root: the regions from PythonStatementList plus at most
 * one region over the first run of consecutive import statements. defaultFolded marks a region
 * folded when its start offset lies inside an import statement, so the import region starts
 * folded.
 */
package fleet.language.python

import andel.text.TextRange

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.siblings
import fleet.com.jetbrains.python.PyElementTypes
import fleet.frontend.lang.FoldableNodeAspect
import fleet.plugins.pythonLikeUtilities.frontend.findParent

object PyRootFoldingsBlock : FoldableNodeAspect {

  override fun foldableRegions(node: SyntaxNode): List<TextRange> =
    PythonStatementList.foldableRegions(node) + listOfNotNull(importBlockFoldableRegion(node))

  private fun importBlockFoldableRegion(node: SyntaxNode): TextRange? {
    val firstImport = node.findFirstChild { it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT }
                      ?: return null
    // Blank siblings are filtered out before takeWhile, so imports separated only by whitespace
    // stay in one run. The first non-blank non-import sibling ends the run.
    val lastConsecutiveImport = firstImport.siblings(true, true)
                                  .filter { it.text.isNotBlank() }
                                  .takeWhile { it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT }
                                  .lastOrNull()
                                ?: return null
    // Skip the leading "import " (7 chars) or "from " (5 chars) keyword
    val foldSkip = if (firstImport.type == PyElementTypes.IMPORT_STATEMENT) 7 else 5
    // The span must exceed the keyword skip. For example, "import os" at offsets 0..9 with skip 7
    // passes (9 >= 8) and folds 7..9.
    if (lastConsecutiveImport.endOffset - firstImport.startOffset < foldSkip + 1) return null
    return TextRange(start = firstImport.startOffset + foldSkip,
                     end = lastConsecutiveImport.endOffset)
  }

  override fun defaultFolded(node: SyntaxNode, textRange: TextRange): Boolean {
    // The import region's start sits just after the keyword, inside the first import statement, so
    // it is found here. A statement-list region starting inside an import would fold too.
    val leaf = node.leafByOffset(textRange.start)
    val parent = leaf?.findParent { it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT }
    return parent != null
  }
}
