package fleet.language.python.runv2

import kotlinx.serialization.Serializable

/**
 * A run-anything entry: one Django command line.
 */
@Serializable
data class DjangoCommand(val command: String)
