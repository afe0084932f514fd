/*
 * Attaches editor behaviour to Python syntax by registering aspects with an AspectsRegistrar. Each
 * registration is keyed by an aspect id paired with a Python token or element type, and carries a
 * lambda that yields the aspect. The aspects registered are whitespace, comment, word, value,
 * brace, folding, indent guide and presentation. A single element type can appear under several
 * ids and so carry several aspects at once. Class and function declarations, for example, get a
 * folding, a declaration indent guide and a presentation.
 */
package fleet.language.python

import fleet.ast.CommentNodeAspect
import fleet.ast.WhitespaceNodeAspect
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.psi.PyFileElementType
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.NodeAspectKey
import fleet.frontend.lang.NodeIndentGuideAspect
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.ValueNodeAspect
import fleet.frontend.lang.WordNodeAspect
import fleet.plugins.pythonLikeUtilities.frontend.PythonLikeClassPresentation
import fleet.plugins.pythonLikeUtilities.frontend.PythonLikeFunctionPresentation
import fleet.plugins.pythonLikeUtilities.frontend.PythonLikeTargetExpressionPresentation

/**
 * Every call here uses the same pattern, and the pairing is what decides a lookup: the aspect id
 * and the Python type together form the key. Register under the matching id, or the aspect lands
 * under a different key.
 */
fun AspectsRegistrar.pythonNodeAspects() {
  // whitespace, comments
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.LINE_BREAK)) { WhitespaceNodeAspect }
  // The layout tokens INDENT, DEDENT and STATEMENT_BREAK get the same whitespace aspect as line
  // breaks and spaces.
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.INDENT)) { WhitespaceNodeAspect }
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.DEDENT)) { WhitespaceNodeAspect }
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.STATEMENT_BREAK)) { WhitespaceNodeAspect }
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.SPACE)) { WhitespaceNodeAspect }
  // The comment, word and value keys are built from the aspect object itself rather than from an
  // .Id member, which is the form used for the other ids in this function; a new registration for
  // these three should keep that form.
  register(NodeAspectKey(CommentNodeAspect, PyTokenTypes.END_OF_LINE_COMMENT)) { CommentNodeAspect }
  // words
  register(NodeAspectKey(WordNodeAspect, PyTokenTypes.IDENTIFIER)) { WordNodeAspect }

  // string values
  register(NodeAspectKey(ValueNodeAspect, PyTokenTypes.SINGLE_QUOTED_STRING)) { ValueNodeAspect }
  // Only the two single-quoted string token kinds are marked as values; triple-quoted string
  // tokens are registered further down for folding instead.
  register(NodeAspectKey(ValueNodeAspect, PyTokenTypes.SINGLE_QUOTED_UNICODE)) { ValueNodeAspect }

  // braces
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.LBRACE)) { BraceNodeAspect }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.RBRACE)) { BraceNodeAspect }
  // The start and end tokens of f-string fragments are registered as braces, in the same way as
  // braces, brackets and parentheses.
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.FSTRING_FRAGMENT_START)) { BraceNodeAspect }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.FSTRING_FRAGMENT_END)) { BraceNodeAspect }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.LBRACKET)) { BraceNodeAspect }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.RBRACKET)) { BraceNodeAspect }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.LPAR)) { BraceNodeAspect }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.RPAR)) { BraceNodeAspect }

  // foldings
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.IF_PART_IF)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.ELSE_PART)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.IF_PART_ELIF)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.WHILE_PART)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FOR_PART)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.TRY_PART)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.EXCEPT_PART)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FINALLY_PART)) { PythonScopeBlock }
  // The with statement gets PythonWithStatement rather than the PythonScopeBlock shared by the
  // other compound-statement parts above. It also gets a Regular indent guide below.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.WITH_STATEMENT)) { PythonWithStatement }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.CLASS_DECLARATION)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FUNCTION_DECLARATION)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.MATCH_STATEMENT)) { PythonScopeBlock }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.CASE_CLAUSE)) { PythonScopeBlock }
  // Statement lists get their own folding, registered apart from the clauses and declarations
  // above.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.STATEMENT_LIST)) { PythonStatementList }
  // The whole file node, keyed by PyFileElementType.INSTANCE, gets PyRootFoldingsBlock.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyFileElementType.INSTANCE)) { PyRootFoldingsBlock }
  // The collection literal types come from PyFoldableCollection itself. A type added to
  // FOLDABLE_COLLECTIONS_LITERALS therefore gets this folding with no change here, and every such
  // type maps to the same PyFoldableCollection aspect.
  for (foldableElementType in PyFoldableCollection.FOLDABLE_COLLECTIONS_LITERALS) {
    register(NodeAspectKey(FoldableNodeAspect.Id, foldableElementType)) { PyFoldableCollection }
  }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FSTRING_NODE)) { PyFoldableFStringNode }
  // This key uses a token type, not an element type, so a single triple-quoted string token is
  // foldable on its own.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyTokenTypes.TRIPLE_QUOTED_STRING)) { PyFoldableTripleQuotedStringNode }

  // indent guides
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.WITH_STATEMENT)) { NodeIndentGuideAspect.Regular }
  // Regular guides cover bracketed and multi-line constructs: parenthesized expressions,
  // collection literals, comprehensions, argument and parameter lists, from-imports and match
  // patterns.
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.STATEMENT_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.PARENTHESIZED_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.SET_LITERAL_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.LIST_LITERAL_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.DICT_LITERAL_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.TUPLE_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.ARGUMENT_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.PARAMETER_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.LIST_COMP_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.SET_COMP_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.DICT_COMP_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.FROM_IMPORT_STATEMENT)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.SEQUENCE_PATTERN)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.PATTERN_ARGUMENT_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.GROUP_PATTERN)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.MAPPING_PATTERN)) { NodeIndentGuideAspect.Regular }

  // declaration
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.CLASS_DECLARATION)) { NodeIndentGuideAspect.Declaration }
  // The Declaration guide goes to exactly the three types that also get presentations below:
  // class, function and target expression.
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.FUNCTION_DECLARATION)) { NodeIndentGuideAspect.Declaration }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.TARGET_EXPRESSION)) { NodeIndentGuideAspect.Declaration }

  // presentable node aspects
  register(NodeAspectKey(PresentableNodeAspect.Id, PyElementTypes.CLASS_DECLARATION)) {
    // The other lambdas return a value named directly, whereas these presentation lambdas
    // construct a new instance each time they run, each built from pyElementTypes.
    PythonLikeClassPresentation(pyElementTypes)
  }
  register(NodeAspectKey(PresentableNodeAspect.Id, PyElementTypes.FUNCTION_DECLARATION)) {
    PythonLikeFunctionPresentation(pyElementTypes)
  }
  register(NodeAspectKey(PresentableNodeAspect.Id, PyElementTypes.TARGET_EXPRESSION)) {
    PythonLikeTargetExpressionPresentation(pyElementTypes)
  }
}
