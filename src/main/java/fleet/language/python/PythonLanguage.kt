/*
 * Declares the Python language identifier and the package's shared logger.
 */
package fleet.language.python

import fleet.com.intellij.lang.Language
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The Python language.
 */
val pythonId = Language("Python")

internal val logger = KotlinLogging.logger {}
