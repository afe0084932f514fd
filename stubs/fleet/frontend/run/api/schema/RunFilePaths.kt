// Stand-in for the host editor's run-configuration path support. The base daemon reports nothing of
// its own; the base completion lists the entries of the folder that the value points into,
// relative to the project folder (the configuration file's grandparent), highest priority first.
package fleet.frontend.run.api.schema

import fleet.api.FileInfo
import fleet.api.child
import fleet.api.parent
import fleet.common.topology.Filesystem
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.frontend.api.kind.AllowedFileTypes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.builtins.serializer

open class RunFilePathDaemonProvider(val relative: Boolean, val allowed: AllowedFileTypes) : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flowOf(emptyList())
}

abstract class RunFilePathCompletionProvider(val relative: Boolean) : ConfigSchemaCompletionProvider {
  open fun entryPriority(entry: FileInfo): Long = 0

  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    val value = location.zipper.asString().orEmpty()
    val folderPath = value.substringBeforeLast('/', "")
    val projectFolder = location.zipper.correspondingFileAddress?.parent()?.parent() ?: return@flow
    val folder = projectFolder.child(*folderPath.split('/').filter { it.isNotEmpty() }.toTypedArray())
    val fs = Filesystem.lookup(folder.hostId) ?: return@flow
    for (entry in fs.list(folder.path).sortedByDescending(::entryPriority)) {
      val path = if (folderPath.isEmpty()) entry.name else "$folderPath/${entry.name}"
      emit(ConfigSchemaCompletionItem.build {
        typeText = if (entry.isDirectory) "folder" else "file"
        path.toConfigZipper(String.serializer())
      })
    }
  }
}
