/*
 * Gathers Python element and token types into one PyLikeLanguageElementTypes value for the shared
 * Python-like frontend. The top-level pyElementTypes is built once, when the property is first
 * initialized. First it groups related node kinds into TokenSet collections: containers, jump
 * statements, indentation tokens, simple and compound statements, expressions and literals. It
 * then passes these sets, together with many single token and element types, to the constructor.
 */
package fleet.language.python

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.python.PyElementTypes.*
import fleet.com.jetbrains.python.PyTokenTypes.*
import fleet.com.jetbrains.python.psi.PyFileElementType
import fleet.plugins.pythonLikeUtilities.frontend.PyLikeLanguageElementTypes

/**
 * run evaluates the block a single time, and the constructor call on its last line becomes the
 * property's value; the local sets exist only to feed that call.
 */
val pyElementTypes = run {
  // Delimited constructs whose contents sit inside brackets or braces; from-import statements and
  // f-string fragments are grouped with the bracketed expressions and patterns.
  val containerSet = TokenSet.create(PARENTHESIZED_EXPRESSION, TUPLE_EXPRESSION, ARGUMENT_LIST, PARAMETER_LIST,
                                     FROM_IMPORT_STATEMENT, PATTERN_ARGUMENT_LIST, GROUP_PATTERN, SET_LITERAL_EXPRESSION, DICT_LITERAL_EXPRESSION,
                                     SET_COMP_EXPRESSION, DICT_COMP_EXPRESSION, MAPPING_PATTERN, LIST_LITERAL_EXPRESSION,
                                     LIST_COMP_EXPRESSION,
                                     SUBSCRIPTION_EXPRESSION, SEQUENCE_PATTERN, GENERATOR_EXPRESSION, FSTRING_FRAGMENT)


  // Return, raise and pass also appear in simpleStatementSet, so a node of these kinds matches
  // both groups.
  val jumpStatementSet = TokenSet.create(
    RETURN_STATEMENT,
    RAISE_STATEMENT,
    PASS_STATEMENT
  )


  // Covers plain spaces and tabs as well as indent, dedent and inconsistent-dedent tokens.
  val indentTokenSet = TokenSet.create(SPACE, TAB, INDENT, INCONSISTENT_DEDENT, DEDENT)


  val simpleStatementSet = TokenSet.create(
    EXPRESSION_STATEMENT,
    ASSIGNMENT_STATEMENT,
    AUG_ASSIGNMENT_STATEMENT,
    RETURN_STATEMENT,
    GLOBAL_STATEMENT,

    ASSERT_STATEMENT,

    BREAK_STATEMENT,
    CONTINUE_STATEMENT,
    DEL_STATEMENT,

    EXEC_STATEMENT,
    PASS_STATEMENT,
    PRINT_STATEMENT,
    RAISE_STATEMENT
  )
  // MATCH_STATEMENT is not in this set; it is handed to the constructor as a separate argument.
  val compoundStatementSet = TokenSet.create(
    FOR_STATEMENT,
    IF_STATEMENT,
    WHILE_STATEMENT,
    TYPE_DECLARATION_STATEMENT,
    TRY_EXCEPT_STATEMENT,
    WITH_STATEMENT
  )
  val expressionSet = TokenSet.create(
    EMPTY_EXPRESSION,

    REFERENCE_EXPRESSION,

    INTEGER_LITERAL_EXPRESSION,
    FLOAT_LITERAL_EXPRESSION,
    IMAGINARY_LITERAL_EXPRESSION,
    STRING_LITERAL_EXPRESSION,
    NONE_LITERAL_EXPRESSION,
    BOOL_LITERAL_EXPRESSION,

    PARENTHESIZED_EXPRESSION,
    SLICE_EXPRESSION,
    SLICE_ITEM,
    BINARY_EXPRESSION,
    PREFIX_EXPRESSION,
    CALL_EXPRESSION,
    LIST_LITERAL_EXPRESSION,
    TUPLE_EXPRESSION,
    KEYWORD_ARGUMENT_EXPRESSION,

    STAR_ARGUMENT_EXPRESSION,
    LAMBDA_EXPRESSION,
    LIST_COMP_EXPRESSION,

    DICT_LITERAL_EXPRESSION,
    KEY_VALUE_EXPRESSION,
    REPR_EXPRESSION,
    GENERATOR_EXPRESSION,
    CONDITIONAL_EXPRESSION,
    YIELD_EXPRESSION,

    STAR_EXPRESSION,
    DOUBLE_STAR_EXPRESSION,

    ASSIGNMENT_EXPRESSION
  )

  val literalSet = TokenSet.create(
    INTEGER_LITERAL_EXPRESSION,
    FLOAT_LITERAL_EXPRESSION,
    IMAGINARY_LITERAL_EXPRESSION,
    STRING_LITERAL_EXPRESSION,
    BOOL_LITERAL_EXPRESSION,
    PARENTHESIZED_EXPRESSION,
  )

  // Every argument is positional, so the order must match the constructor's parameters; swapping
  // two arguments of the same type would still compile but give each the other's role.
  PyLikeLanguageElementTypes(
    pythonId,
    LPAR,
    RPAR,
    LBRACE,
    RBRACE,
    LBRACKET,
    RBRACKET,
    SINGLE_QUOTED_STRING,
    TRIPLE_QUOTED_STRING,
    SINGLE_QUOTED_UNICODE,
    FSTRING_NODE,
    FSTRING_FRAGMENT,
    FSTRING_FRAGMENT_START,
    FSTRING_FRAGMENT_END,
    FSTRING_START,
    STRING_LITERAL_EXPRESSION,
    FUNCTION_DECLARATION,
    CLASS_DECLARATION,
    DEF_KEYWORD,
    INDENT,
    DEDENT,
    SPACE,
    END_OF_LINE_COMMENT,
    STATEMENT_BREAK,
    COLON,
    MATCH_STATEMENT,
    IMPORT_STATEMENT,
    DECORATOR_CALL,
    EXPRESSION_STATEMENT,
    ASSIGNMENT_STATEMENT,
    LINE_BREAK,
    PATTERN_ARGUMENT_LIST,
    GROUP_PATTERN,
    NAMED_PARAMETER,
    PARAMETER_LIST,
    SLICE_ITEM,
    STATEMENT_LIST,
    DECORATOR_LIST,
    IDENTIFIER,
    ARGUMENT_LIST,
    REFERENCE_EXPRESSION,
    PARENTHESIZED_EXPRESSION, BINARY_EXPRESSION, TARGET_EXPRESSION, EQ,
    CONDITIONAL_EXPRESSION, CALL_EXPRESSION,
    LIST_LITERAL_EXPRESSION, TUPLE_EXPRESSION, DICT_LITERAL_EXPRESSION, DICT_COMP_EXPRESSION,
    LIST_COMP_EXPRESSION, LAMBDA_EXPRESSION,
    FSTRING_TOKENS, containerSet, jumpStatementSet,
    indentTokenSet, simpleStatementSet, compoundStatementSet,
    PyFileElementType.INSTANCE,
    expressionSet,
    literalSet,
  )

}
