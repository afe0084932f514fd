/*
 * Checks one string entry of a run configuration's target list and emits a schema highlight for
 * it. Target type and framework are read as sibling properties two levels up, so the result
 * depends on the surrounding config; the flow emits once.
 */
package fleet.language.python.schema

import fleet.python.protocol.TargetType
import fleet.python.protocol.TestFramework
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.siblingPropertyValue
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight.Severity.Error
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight.Severity.Info
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation.Range
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal object PyTestTargetsDaemonProvider : ConfigSchemaDaemonProvider {

  private const val TARGET_LOOKS_LIKE_PATH = "This target seems to be a path. Consider setting 'targetType' to `path` or splitting the run configuration."
  private const val UNITTEST_ONLY_SUPPORTS_ONE_PATH = "`unittest` framework does not support multiple PATH targets."

  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flow {
    // The non-null assertion throws if the entry is not a string.
    val value = zip.asString()!!
    val targetType = zip.parent?.parent?.siblingPropertyValue("targetType")?.asString()
    val testFramework = zip.parent?.parent?.siblingPropertyValue("testFramework")?.asString()

    val highlight = when {
      testFramework == TestFramework.UNITTEST.toString() -> {
        when {
          targetType == TargetType.PATH.toString() -> {
            // Only the entry at index 0 passes; every later PATH entry gets an error spanning its
            // whole text.
            if (zip.index != 0) {
              Highlight(Range(zip, 0, value.length),
                          Error,
                          UNITTEST_ONLY_SUPPORTS_ONE_PATH)
            }
            else null
          }

          // For example "tests/foo" is flagged as path-like, while "tests/foo.py" is not.
          value.contains('/') && !value.endsWith(".py") -> Highlight(Range(zip, 0, value.length),
                      Info,
                      TARGET_LOOKS_LIKE_PATH)

          else -> null
        }
      }

      // Because && binds tighter than ||, this matches "a.py" or any value containing both a slash
      // and a dot, such as "pkg/mod.Test".
      targetType != TargetType.PATH.toString() && (value.endsWith(".py") || value.contains('/') && value.contains('.')) -> {
        // A value containing any PYTEST_MODULE_TEST_INDICATORS entry is left unflagged.
        if (PYTEST_MODULE_TEST_INDICATORS.none(value::contains)) {
          Highlight(Range(zip, 0, value.length), Info, TARGET_LOOKS_LIKE_PATH)
        }
        else null
      }
      else -> null
    }

    // A null highlight becomes an empty list.
    emit(listOfNotNull(highlight))
  }
}
