/*
 * Offers Django management command names as completion items for a run configuration value. It
 * asks the first running Python service for the commands found under the project root, and
 * otherwise offers the standard command list. The default value is "runserver".
 */
package fleet.language.python.schema

import fleet.api.parent
import fleet.common.fs.lookupProjectRoot
import fleet.common.topology.all
import fleet.python.common.DJANGO_STANDARD_COMMANDS
import fleet.python.protocol.PythonApi
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.serializer

object DjangoCommandCompletionProvider : ConfigSchemaCompletionProvider {
    override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> =
        flow {
            // The config file's address is walked up two parent levels, and the project root is
            // looked up from there, passing "intellij" to lookupProjectRoot; a null at any step
            // leaves projectRoot null.
            val projectRoot = location.zipper.correspondingFileAddress
                ?.parent()
                ?.parent()
                ?.let { address ->
                    lookupProjectRoot(address, "intellij")
                }
            val pythonService = PythonApi.all().firstOrNull()
            // Without a running Python service or a project root only the standard commands are offered
            val commands = pythonService?.let { service ->
                projectRoot?.let { root ->
                    service.api.findDjangoCommands(root.id)
                }
            } ?: DJANGO_STANDARD_COMMANDS
            // Each command becomes a separate completion item with type text "command", emitted in
            // the order the list gives.
            for (command in commands) {
                emit(ConfigSchemaCompletionItem.build {
                    typeText = "command"
                    command.toConfigZipper(String.serializer())
                })
            }
        }

    override fun provideDefaultValue(zip: ConfigZipper): ConfigZipper {
        return "runserver".toConfigZipper(String.serializer())
    }
}
