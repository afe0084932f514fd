// Stand-in for the host's Python token types: each type the plug-in names, as its own type.
// The host's Python lexer and parser are not rebuilt. Java, so that its members can be imported
// on demand.
package fleet.com.jetbrains.python;

import fleet.com.intellij.psi.tree.TokenSet;
import fleet.com.jetbrains.python.psi.PyElementType;

public interface PyTokenTypes {
  PyElementType COLON = new PyElementType("COLON"), DEDENT = new PyElementType("DEDENT"), DEF_KEYWORD = new PyElementType("DEF_KEYWORD");
  PyElementType END_OF_LINE_COMMENT = new PyElementType("END_OF_LINE_COMMENT"), EQ = new PyElementType("EQ"), FSTRING_FRAGMENT_END = new PyElementType("FSTRING_FRAGMENT_END");
  PyElementType FSTRING_FRAGMENT_START = new PyElementType("FSTRING_FRAGMENT_START"), FSTRING_START = new PyElementType("FSTRING_START"), FSTRING_END = new PyElementType("FSTRING_END");
  PyElementType FSTRING_TEXT = new PyElementType("FSTRING_TEXT"), IDENTIFIER = new PyElementType("IDENTIFIER"), INCONSISTENT_DEDENT = new PyElementType("INCONSISTENT_DEDENT");
  PyElementType INDENT = new PyElementType("INDENT"), LBRACE = new PyElementType("LBRACE"), LBRACKET = new PyElementType("LBRACKET");
  PyElementType LINE_BREAK = new PyElementType("LINE_BREAK"), LPAR = new PyElementType("LPAR"), RBRACE = new PyElementType("RBRACE");
  PyElementType RBRACKET = new PyElementType("RBRACKET"), RPAR = new PyElementType("RPAR"), SINGLE_QUOTED_STRING = new PyElementType("SINGLE_QUOTED_STRING");
  PyElementType SINGLE_QUOTED_UNICODE = new PyElementType("SINGLE_QUOTED_UNICODE"), SPACE = new PyElementType("SPACE"), STATEMENT_BREAK = new PyElementType("STATEMENT_BREAK");
  PyElementType TAB = new PyElementType("TAB"), TRIPLE_QUOTED_STRING = new PyElementType("TRIPLE_QUOTED_STRING"), TRIPLE_QUOTED_UNICODE = new PyElementType("TRIPLE_QUOTED_UNICODE");

  TokenSet FSTRING_TOKENS = TokenSet.create(FSTRING_START, FSTRING_TEXT, FSTRING_END);
}
