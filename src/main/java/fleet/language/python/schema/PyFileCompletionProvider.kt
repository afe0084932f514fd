/*
 * Completes file paths for a Python run configuration, ranking entries with a py, pyw or pyi
 * extension at priority 30 and all others at 0, with an empty default path.
 */
package fleet.language.python.schema

import fleet.api.FileInfo
import fleet.frontend.run.api.schema.RunFilePathCompletionProvider
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.toConfigZipper
import kotlinx.serialization.builtins.serializer

object PyFileCompletionProvider: RunFilePathCompletionProvider(true) {
    override fun entryPriority(entry: FileInfo): Long =
        if (PY_EXT.contains(extension(entry.name))) 30L else 0L

    override fun provideDefaultValue(zip: ConfigZipper): ConfigZipper =
        "".toConfigZipper(String.serializer())
}
