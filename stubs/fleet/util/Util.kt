// Stand-in for the host editor's utilities that the plug-in calls.
package fleet.util

sealed class Either<out V, out E> {
  data class Value<V>(val value: V) : Either<V, Nothing>()
  data class Error<E>(val error: E) : Either<Nothing, E>()

  companion object {
    fun <V> value(value: V): Either<V, Nothing> = Value(value)
    fun <E> error(error: E): Either<Nothing, E> = Error(error)
  }
}

fun <E : Enum<E>> enumSetOf(vararg elements: E): Set<E> = elements.toSet()

/** Splits a command line into its parameters at spaces; quotes keep spaces inside a parameter. */
fun String.parseParameters(): List<String> {
  val result = mutableListOf<String>()
  val current = StringBuilder()
  var quote: Char? = null
  var inParameter = false
  for (c in this) {
    when {
      quote != null && c == quote -> quote = null
      quote == null && (c == '"' || c == '\'') -> { quote = c; inParameter = true }
      quote == null && c == ' ' -> {
        if (inParameter) result.add(current.toString())
        current.clear()
        inParameter = false
      }
      else -> { current.append(c); inParameter = true }
    }
  }
  if (inParameter) result.add(current.toString())
  return result
}
