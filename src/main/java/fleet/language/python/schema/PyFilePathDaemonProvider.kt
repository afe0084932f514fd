/*
 * Adds a Python-specific check to a run configuration's file path field. Problems reported by the
 * base file path daemon pass through unchanged. Only when the base daemon reports none is the
 * value checked for a Python extension, and a non-Python name gets an informational highlight over
 * its file name part.
 */
package fleet.language.python.schema

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.frontend.api.kind.AllowedFileTypes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object PyFilePathDaemonProvider: RunFilePathDaemonProvider(
    true,
    AllowedFileTypes.FILE
) {
    override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> {
        return flow {
            super.subscribe(zip).collect { daemons ->
                if (daemons.isNotEmpty()) {
                    emit(daemons)
                } else {
                    // When asString yields null, nothing is emitted for this base result.
                    val value = zip.asString() ?: return@collect
                    // Values containing '$' are left unflagged, as are py, pyw and pyi files, but
                    // an empty list is still emitted for them.
                    if (extension(value) in PY_EXT || value.contains('$')) {
                        emit(emptyList())
                    } else {
                        // highlight to suggest python script file
                        val fileName = value.takeLastWhile { it != '\\' && it != '/' }
                        emit(listOf(
                            ConfigSchemaDaemon.Highlight(
                                ConfigSchemaLocation.Range(
                                    zip,
                                    value.length - fileName.length,
                                    value.length
                                ),
                                ConfigSchemaDaemon.Highlight.Severity.Info,
                                "'$fileName' is not a python script file"
                            )
                        ))
                    }
                }
            }
        }
    }
}
