/*
 * Assembles the Python typing assists: auto-closing, wrapping and Enter handling for braces,
 * closing and wrapping for quotes, quote-aware backspace inside string tokens, the shared
 * Python-like assists, and a handler that turns "(" after a method name into "(self):". Each group
 * is built with assists, and unite merges the groups in the order listed. The "(self):" handler
 * reads the current AST and asks needInsertSelf, which walks back from the name leaf to def and
 * then up to the nearest class or function scope.
 */
package fleet.language.python

import andel.editor.insert
import andel.editor.moveCaret

import fleet.ast.NodeAspectProvider
import fleet.ast.WhitespaceNodeAspect
import fleet.ast.getActualAST
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.editor.typing.assists
import fleet.frontend.editor.typing.unite
import fleet.frontend.lang.aspects.getNodeAspectProvider
import fleet.frontend.lang.aspects.leafLeftSkipWhitespaces
import fleet.frontend.lang.typingAssist.autoCloseBrace
import fleet.frontend.lang.typingAssist.autoCloseSingleOrTripleQuote
import fleet.frontend.lang.typingAssist.backspaceQuoteInToken
import fleet.frontend.lang.typingAssist.embraceBrace
import fleet.frontend.lang.typingAssist.embraceQuotes
import fleet.frontend.lang.typingAssist.enterInBrace
import fleet.plugins.pythonLikeUtilities.frontend.PyLikeLanguageElementTypes
import fleet.plugins.pythonLikeUtilities.frontend.findParent
import fleet.plugins.pythonLikeUtilities.frontend.pyLikeEnterInStatement
import fleet.plugins.pythonLikeUtilities.frontend.pyLikeTypingAssists

fun pythonTypingAssists(types: PyLikeLanguageElementTypes): TypingAssistsBuilder {
  val pythonBraceTypingAssists = assists {
    autoCloseBrace(
          pairs = "{([",
          closePairs = "])}"
    )
    embraceBrace(pairs = "{([")
    autoCloseSingleOrTripleQuote(pairs = "\"'")
    embraceQuotes()
    enterInBrace(
                 opening = types.leftBrace,
                 closing = types.rightBrace
    )
    enterInBrace(
                 opening = types.leftParenthesis,
                 closing = types.rightParenthesis
    )
    enterInBrace(
                 opening = types.leftBracket,
                 closing = types.rightBracket
    )
  }

  // Double quotes pair with the double-quoted string kinds from types, and single quotes pair with
  // the Python unicode string tokens; f-string text belongs to both.
  val pythonBackspaceQuoteInTokenTypingAssists = assists {
    backspaceQuoteInToken(
                          pairs = "\"",
                          types = arrayOf(types.singleQuotedString,
                                          types.tripleQuotedString,
                                          PyTokenTypes.FSTRING_TEXT))
    backspaceQuoteInToken(
                          pairs = "'",
                          types = arrayOf(PyTokenTypes.SINGLE_QUOTED_UNICODE,
                                          PyTokenTypes.TRIPLE_QUOTED_UNICODE,
                                          PyTokenTypes.FSTRING_TEXT))
  }

  // typing "(" right after the name of a method declared in a class inserts "(self):"
  val pythonInsertSelfTypingAssists = assists {
    char("${types.languageType.name}:types.leftParenthesis-self") {
      selectionFilter = onlyCaret
      inputFilter = "("
      handler {
        val offset = currentCaret.offset
        // The leaf just before the caret is the word just typed, which is the candidate method
        // name; without an AST the keystroke passes on untouched.
        val leaf = getActualAST(this)?.root()?.let {
          it.leafByOffset(offset - 1)
        } ?: return@handler continuePropagation

        if (leaf.needInsertSelf(getNodeAspectProvider(document), types)) {
          insert(offset, "(self):")
          // If the text is inserted at offset 10, "(self):" spans offsets 10 to 17, so offset 15
          // puts the caret right before ")".
          moveCaret(offset + 5)
          stopPropagation
        }
        else {
          continuePropagation
        }
      }
    }
  }

  return unite(listOf(
    pythonInsertSelfTypingAssists,
    pythonBraceTypingAssists,
    pyLikeTypingAssists(types),
    assists { pyLikeEnterInStatement(types) },
    pythonBackspaceQuoteInTokenTypingAssists
  ))
}

/**
 * True only when all of these hold: the previous leaf, skipping whitespace, is the def keyword;
 * def's parent is a function declaration; and the scope that findParent returns for that
 * declaration is a class.
 */
private fun SyntaxNode.needInsertSelf(nodeAspectProvider: NodeAspectProvider,
                                      types: PyLikeLanguageElementTypes): Boolean {
  // Because function declarations are listed as scopes too, a def inside another function's body
  // resolves to that function, so it gets no self.
  val scopes = TokenSet.create(types.classDeclarationType,
                               types.functionDeclarationType)

  val wsAspectMap = nodeAspectProvider.getAspectMap(WhitespaceNodeAspect.Id)
  val defKeyword = leafLeftSkipWhitespaces(this, wsAspectMap)
                     ?.takeIf { it.type == types.defKeyword } ?: return false

  val functionDeclaration = defKeyword
                              .parent()
                              ?.takeIf { it.type == types.functionDeclarationType } ?: return false

  val firstMeaningfulParent = findParent(functionDeclaration) { it.type in scopes } ?: return false
  return firstMeaningfulParent.type == types.classDeclarationType
}
