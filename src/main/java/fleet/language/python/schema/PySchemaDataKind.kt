/*
 * Registers the Python schema data kinds with their providers: PyFilePath gets a daemon and a
 * completion provider, PyTestTargetsEntry a daemon, and DjangoCommand a completion provider. The
 * file also holds the extension list and helper those providers share.
 */
package fleet.language.python.schema

import fleet.kernel.plugins.ContributionScope
import fleet.python.protocol.DjangoCommand
import fleet.python.protocol.PyFilePath
import fleet.python.protocol.PyTestTargetsEntry
import fleet.schema.frontend.api.schemaCompletion
import fleet.schema.frontend.api.schemaDaemon

/**
 * These are compared with extension()'s result, so they carry no leading dot and match
 * case-sensitively: "a/b.PY" yields "PY", which is not matched, while "x.tar.py" yields "py".
 */
internal val PY_EXT = arrayOf("py", "pyw", "pyi")

internal val PYTEST_MODULE_TEST_INDICATORS = setOf('(', ')', '[', ']', ':')

fun ContributionScope.registerPySchemaDataKinds() {
    schemaDaemon(PyFilePath) {
        PyFilePathDaemonProvider
    }

    schemaDaemon(PyTestTargetsEntry) {
        PyTestTargetsDaemonProvider
    }

    schemaCompletion(PyFilePath) {
        PyFileCompletionProvider
    }

    schemaCompletion(DjangoCommand) {
        DjangoCommandCompletionProvider
    }
}

/**
 * The extension of a file name or path, without the dot; empty when it has none.
 */
internal fun extension(fileName: String): String =
    fileName.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "")
