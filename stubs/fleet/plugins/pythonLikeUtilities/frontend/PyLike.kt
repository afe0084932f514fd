// Stand-in for the host's module shared by Python-like languages: their element types, the
// presentation aspects, and tree helpers. Its typing assists are host features: the stand-ins add
// no handler.
@file:Suppress("UNUSED_PARAMETER")

package fleet.plugins.pythonLikeUtilities.frontend

import fleet.com.intellij.lang.Language
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.PresentableNodeAspect

class PyLikeLanguageElementTypes(
  val languageType: Language,
  val leftParenthesis: IElementType,
  val rightParenthesis: IElementType,
  val leftBrace: IElementType,
  val rightBrace: IElementType,
  val leftBracket: IElementType,
  val rightBracket: IElementType,
  val singleQuotedString: IElementType,
  val tripleQuotedString: IElementType,
  val singleQuotedUnicode: IElementType,
  val fStringNode: IElementType,
  val fStringFragment: IElementType,
  val fStringFragmentStart: IElementType,
  val fStringFragmentEnd: IElementType,
  val fStringStart: IElementType,
  val stringLiteralExpression: IElementType,
  val functionDeclarationType: IElementType,
  val classDeclarationType: IElementType,
  val defKeyword: IElementType,
  val indent: IElementType,
  val dedent: IElementType,
  val space: IElementType,
  val endOfLineComment: IElementType,
  val statementBreak: IElementType,
  val colon: IElementType,
  val matchStatement: IElementType,
  val importStatement: IElementType,
  val decoratorCall: IElementType,
  val expressionStatement: IElementType,
  val assignmentStatement: IElementType,
  val lineBreak: IElementType,
  val patternArgumentList: IElementType,
  val groupPattern: IElementType,
  val namedParameter: IElementType,
  val parameterList: IElementType,
  val sliceItem: IElementType,
  val statementList: IElementType,
  val decoratorList: IElementType,
  val identifier: IElementType,
  val argumentList: IElementType,
  val referenceExpression: IElementType,
  val parenthesizedExpression: IElementType,
  val binaryExpression: IElementType,
  val targetExpression: IElementType,
  val eq: IElementType,
  val conditionalExpression: IElementType,
  val callExpression: IElementType,
  val listLiteralExpression: IElementType,
  val tupleExpression: IElementType,
  val dictLiteralExpression: IElementType,
  val dictCompExpression: IElementType,
  val listCompExpression: IElementType,
  val lambdaExpression: IElementType,
  val fStringTokens: TokenSet,
  val containerSet: TokenSet,
  val jumpStatementSet: TokenSet,
  val indentTokenSet: TokenSet,
  val simpleStatementSet: TokenSet,
  val compoundStatementSet: TokenSet,
  val fileType: IElementType,
  val expressionSet: TokenSet,
  val literalSet: TokenSet,
)

class PythonLikeClassPresentation(val types: PyLikeLanguageElementTypes) : PresentableNodeAspect

class PythonLikeFunctionPresentation(val types: PyLikeLanguageElementTypes) : PresentableNodeAspect

class PythonLikeTargetExpressionPresentation(val types: PyLikeLanguageElementTypes) : PresentableNodeAspect

/** The nearest ancestor of [node], not [node] itself, that matches [predicate]. */
fun findParent(node: SyntaxNode, predicate: (SyntaxNode) -> Boolean): SyntaxNode? = node.ancestors(false).firstOrNull(predicate)

@JvmName("findParentOf")
fun SyntaxNode.findParent(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = findParent(this, predicate)

fun pyLikeTypingAssists(types: PyLikeLanguageElementTypes) = TypingAssistsBuilder()

fun TypingAssistsBuilder.pyLikeEnterInStatement(types: PyLikeLanguageElementTypes) {}
