/*
 * Tests the Python editing aspects on hand-built syntax trees. It covers folding of imports,
 * comment runs, compound statements, collection literals and strings, plus the with statement's
 * bracket queries, self insertion on typing '(', aspect lookup by id and type, the requirements
 * parser and containing-statement search. Trees are built from leaves, so every text and offset
 * follows from the leaf strings.
 */
package fleet.language.python

import andel.editor.Caret
import andel.editor.Document
import andel.text.TextRange
import fleet.ast.SyntaxTree
import fleet.ast.WhitespaceNodeAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leaf
import fleet.com.jetbrains.lang.syntax.node
import fleet.com.jetbrains.python.PyElementTypes.*
import fleet.com.jetbrains.python.PyTokenTypes.*
import fleet.com.jetbrains.python.psi.PyElementType
import fleet.com.jetbrains.python.psi.PyFileElementType
import fleet.com.jetbrains.python.requirements.RequirementsLanguage
import fleet.frontend.editor.typing.typeChar
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.NodeIndentGuideAspect
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.aspects.getNodeAspectProvider
import fleet.lang.intellij.common.parse
import fleet.plugins.pythonLikeUtilities.frontend.PythonLikeClassPresentation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout

private val KEYWORD = PyElementType("KEYWORD")
private val INTEGER = PyElementType("INTEGER_LITERAL")
private val FILE = PyFileElementType.INSTANCE

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EditingJobsTest {
  /**
   * Looks up an aspect by id and element type in the map the host's provider builds for an empty
   * document; the result is null when nothing is registered.
   */
  private fun aspect(id: Any, type: fleet.com.intellij.psi.tree.IElementType) =
    getNodeAspectProvider(Document("")).getAspectMap(id)[type]

  /**
   * The cast throws when the node type has no foldable aspect registered.
   */
  private fun foldable(node: SyntaxNode) = aspect(FoldableNodeAspect.Id, node.type) as FoldableNodeAspect

  private fun folds(node: SyntaxNode) = foldable(node).foldableRegions(node)

  /**
   * Builds 'import name' from three leaves, so 'import os' spans nine characters.
   */
  private fun import(name: String) = node(IMPORT_STATEMENT, leaf(KEYWORD, "import"), leaf(SPACE, " "), leaf(IDENTIFIER, name))

  /**
   * Without a body this is just 'def name', with no parentheses or colon. With a body it adds
   * '():' and a statement list holding the given nodes.
   */
  private fun def(name: String, vararg body: SyntaxNode) =
    node(FUNCTION_DECLARATION, leaf(DEF_KEYWORD, "def"), leaf(SPACE, " "), leaf(IDENTIFIER, name),
         *(if (body.isEmpty()) emptyArray() else arrayOf(leaf(LPAR, "("), leaf(RPAR, ")"), leaf(COLON, ":"), node(STATEMENT_LIST, *body))))

  @Test
  fun `the file root folds its import block, folded by default`() = hostTest {
    val root = node(FILE, import("os"), leaf(LINE_BREAK, "\n"), import("sys"), leaf(LINE_BREAK, "\n\n"),
                    node(ASSIGNMENT_STATEMENT, leaf(IDENTIFIER, "x = 1")), leaf(LINE_BREAK, "\n"))
    assertEquals("import os\nimport sys\n\nx = 1\n", root.text)
    // The text is 'import os\nimport sys\n\nx = 1\n'. The fold runs from 7, just after the first
    // 'import ', to 20, the end of 'import sys'.
    assertEquals(listOf(TextRange(7, 20)), folds(root))
    assertTrue(foldable(root).defaultFolded(root, TextRange(7, 20)))
    // A lone assignment has no import block, so it gets no fold.
    assertEquals(emptyList(), folds(node(FILE, node(ASSIGNMENT_STATEMENT, leaf(IDENTIFIER, "x = 1")))))
  }

  @Test
  fun `a statement list folds each run of comments longer than three characters`() = hostTest {
    val list = node(STATEMENT_LIST, leaf(END_OF_LINE_COMMENT, "# a"), leaf(LINE_BREAK, "\n"), leaf(END_OF_LINE_COMMENT, "# b"),
                    leaf(LINE_BREAK, "\n"), leaf(END_OF_LINE_COMMENT, "# c"), leaf(LINE_BREAK, "\n"),
                    node(EXPRESSION_STATEMENT, leaf(IDENTIFIER, "x")), leaf(LINE_BREAK, "\n"), leaf(END_OF_LINE_COMMENT, "#a"))
    // The three comments span 0..11 and the fold runs 2..11, starting after the first '# '. The
    // final '#a' stands alone after code and is not folded.
    assertEquals(listOf(TextRange(2, 11)), folds(list))
  }

  @Test
  fun `compound statements fold their body after the colon, and nothing without one`() = hostTest {
    val function = def("f", node(PASS_STATEMENT, leaf(KEYWORD, "pass")))
    // For 'def f(): pass' the fold starts right after the colon and runs to the declaration's end.
    assertEquals(listOf(TextRange(function.text.indexOf(':') + 1, function.endOffset)), folds(function))
    val with = node(WITH_STATEMENT, leaf(KEYWORD, "with"), leaf(IDENTIFIER, " a"), leaf(COLON, ":"), node(STATEMENT_LIST, leaf(IDENTIFIER, " b")))
    // 'with a: b' is nine characters and its colon ends at 7, giving 7..9.
    assertEquals(listOf(TextRange(7, 9)), folds(with))
    // A def without a colon, and a class whose colon is its last character, both give no fold.
    assertEquals(emptyList(), folds(def("g")))
    assertEquals(emptyList(), folds(node(CLASS_DECLARATION, leaf(KEYWORD, "class"), leaf(IDENTIFIER, " A"), leaf(COLON, ":"))))
  }

  @Test
  fun `collection literals fold inside their brackets, empty ones not at all`() = hostTest {
    val list = node(LIST_LITERAL_EXPRESSION, leaf(LBRACKET, "["), leaf(LINE_BREAK, "\n"), leaf(INTEGER, "1"), leaf(LINE_BREAK, "\n"), leaf(RBRACKET, "]"))
    // In '[\n1\n]' the inside of the brackets is 1..4, which holds the breaks and the integer.
    assertEquals(listOf(TextRange(1, 4)), folds(list))
    assertEquals(emptyList(), folds(node(DICT_LITERAL_EXPRESSION, leaf(LBRACE, "{"), leaf(RBRACE, "}"))))
  }

  @Test
  fun `strings fold whole, with a placeholder from their quotes`() = hostTest {
    val fString = node(FSTRING_NODE, leaf(FSTRING_START, "f\""), leaf(FSTRING_TEXT, "a\nb"), leaf(FSTRING_END, "\""))
    // The f-string 'f"a\nb"' is six characters and is folded whole as 0..6.
    assertEquals(listOf(TextRange(0, 6)), folds(fString))
    // The placeholder is three dots between the opening and closing quotes, kept for an f-string
    // and for double or single triple quotes alike.
    assertEquals("f\"...\"", foldable(fString).placeholder(fString))
    val double = leaf(TRIPLE_QUOTED_STRING, "\"\"\"a\nb\"\"\"")
    assertEquals("\"\"\"...\"\"\"", foldable(double).placeholder(double))
    val single = leaf(TRIPLE_QUOTED_STRING, "'''a\nb'''")
    assertEquals("'''...'''", foldable(single).placeholder(single))
  }

  @Test
  fun `a with statement's header parentheses are its brackets`() = hostTest {
    val first = leaf(IDENTIFIER, "open(a) as f")
    val body = node(STATEMENT_LIST, leaf(KEYWORD, "pass"))
    val lpar = leaf(LPAR, "(")
    val rpar = leaf(RPAR, ")")
    val with = node(WITH_STATEMENT, leaf(KEYWORD, "with"), leaf(SPACE, " "), lpar, first, leaf(IDENTIFIER, ","), leaf(LINE_BREAK, "\n      "),
                    leaf(IDENTIFIER, "open(b) as g"), rpar, leaf(COLON, ":"), body)
    // The with statement's foldable aspect also answers bracket queries. The header parentheses
    // are its brackets, and the body after the colon lies outside them.
    val owner = aspect(FoldableNodeAspect.Id, WITH_STATEMENT) as PythonBracketsOwner
    assertTrue(owner.isInsideBrackets(with, first))
    assertTrue(owner.isLeftBracket(with, lpar))
    assertTrue(owner.isRightBracket(with, rpar))
    assertFalse(owner.isLeftBracket(with, rpar))
    assertFalse(owner.isInsideBrackets(with, body))
  }

  /**
   * Types '(' at the end of the text. When the assist handles it, the caret must move five
   * characters, past '(self' and before the closing '):'.
   */
  private fun typeParenthesis(file: SyntaxNode): Pair<Boolean, Document> {
    val document = Document(file.text, SyntaxTree(file))
    val caret = Caret(file.endOffset)
    val handled = typeChar(document, caret, '(')
    if (handled) assertEquals(file.endOffset + 5, caret.offset)
    return handled to document
  }

  @Test
  fun `typing a parenthesis after a method name inserts self`() = hostTest {
    val inClass = node(FILE, node(CLASS_DECLARATION, leaf(KEYWORD, "class"), leaf(SPACE, " "), leaf(IDENTIFIER, "A"), leaf(COLON, ":"),
                                  leaf(LINE_BREAK, "\n"), node(STATEMENT_LIST, leaf(SPACE, "    "), def("run"))))
    val (handled, document) = typeParenthesis(inClass)
    assertTrue(handled)
    // Inside a class body the method header becomes 'def run(self):'.
    assertEquals("class A:\n    def run(self):", document.text.toString())

    // A top-level function is not handled, and its text stays unchanged.
    assertEquals(false to "def run", typeParenthesis(node(FILE, def("run"))).let { it.first to it.second.text.toString() })
    val nested = node(FILE, def("outer", leaf(SPACE, " "), def("run")))
    // A function nested in another function gets no self either.
    assertFalse(typeParenthesis(nested).first)
  }

  @Test
  fun `the host finds the registered aspects by id and type`() = hostTest {
    // Each aspect is compared by identity with the instance the host registered.
    assertSame(WhitespaceNodeAspect, aspect(WhitespaceNodeAspect.Id, SPACE))
    assertSame(BraceNodeAspect, aspect(BraceNodeAspect.Id, LPAR))
    assertSame(NodeIndentGuideAspect.Regular, aspect(NodeIndentGuideAspect.Id, STATEMENT_LIST))
    assertIs<PythonLikeClassPresentation>(aspect(PresentableNodeAspect.Id, CLASS_DECLARATION))
  }

  @Test
  fun `a requirements file is rooted at the requirements file type`() = hostTest {
    // Parsing two requirement lines yields a tree rooted at the requirements file element type.
    assertSame(RequirementsFileElementType.INSTANCE, parse(RequirementsLanguage.INSTANCE, "requests==2.31\nflask\n")?.type)
  }

  @Test
  fun `the containing statement is the one in a statement list`() = hostTest {
    val one = leaf(INTEGER, "1")
    val assignment = node(ASSIGNMENT_STATEMENT, node(TARGET_EXPRESSION, leaf(IDENTIFIER, "x")), leaf(EQ, "="),
                          node(CALL_EXPRESSION, leaf(IDENTIFIER, "f"), node(ARGUMENT_LIST, leaf(LPAR, "("), one, leaf(RPAR, ")"))))
    val root = node(FILE, def("g", assignment))
    // Starting from the integer inside a call's argument list, the search climbs to the
    // assignment, the statement that sits directly in the def's statement list.
    assertSame(assignment, one.findContainingStatement(pyElementTypes))
    // The file root lies in no statement, so the result is null.
    assertNull(root.findContainingStatement(pyElementTypes))
  }
}
