// Stand-in for the host editor's own typing assists (auto-closing and embracing braces and quotes,
// enter between braces, backspace in quotes). These are host features, not this plug-in's: the
// stand-ins add no handler.
@file:Suppress("UNUSED_PARAMETER")

package fleet.frontend.lang.typingAssist

import fleet.com.intellij.psi.tree.IElementType
import fleet.frontend.editor.typing.TypingAssistsBuilder

fun TypingAssistsBuilder.autoCloseBrace(pairs: String, closePairs: String) {}

fun TypingAssistsBuilder.embraceBrace(pairs: String) {}

fun TypingAssistsBuilder.autoCloseSingleOrTripleQuote(pairs: String) {}

fun TypingAssistsBuilder.embraceQuotes() {}

fun TypingAssistsBuilder.enterInBrace(opening: IElementType, closing: IElementType) {}

fun TypingAssistsBuilder.backspaceQuoteInToken(pairs: String, types: Array<IElementType>) {}
