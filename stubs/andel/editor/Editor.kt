// Stand-in for the host editor's editor model: a document's text and syntax tree, and one caret.
package andel.editor

import fleet.ast.SyntaxTree

class Document(text: String, var ast: SyntaxTree? = null) {
  val text = StringBuilder(text)
}

class Caret(var offset: Int)

interface EditorScope {
  val document: Document
  val currentCaret: Caret
}

fun EditorScope.insert(offset: Int, text: String) {
  document.text.insert(offset, text)
}

fun EditorScope.moveCaret(offset: Int) {
  currentCaret.offset = offset
}
