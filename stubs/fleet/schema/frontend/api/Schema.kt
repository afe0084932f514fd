// Stand-in for the host editor's run-configuration schema: daemons (highlights) and completion,
// kept per data kind.
package fleet.schema.frontend.api

import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.ConfigZipper
import kotlinx.coroutines.flow.Flow

open class SchemaDataKind(val name: String) {
  override fun toString() = name
}

class ConfigSchemaLocation(val zipper: ConfigZipper) {
  class Range(val zipper: ConfigZipper, val start: Int, val end: Int)
}

sealed interface ConfigSchemaDaemon {
  data class Highlight(val range: ConfigSchemaLocation.Range, val severity: Severity, val message: String) : ConfigSchemaDaemon {
    enum class Severity { Info, Error }
  }
}

interface ConfigSchemaDaemonProvider {
  fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>>
}

class ConfigSchemaCompletionItem(val typeText: String?, val value: ConfigZipper) {
  class Builder {
    var typeText: String? = null
  }

  companion object {
    fun build(f: Builder.() -> ConfigZipper): ConfigSchemaCompletionItem =
      Builder().let { builder -> builder.f().let { ConfigSchemaCompletionItem(builder.typeText, it) } }
  }
}

interface ConfigSchemaCompletionProvider {
  fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem>
  fun provideDefaultValue(zip: ConfigZipper): ConfigZipper
}

val SchemaDaemons = ContributionKind<ConfigSchemaDaemonProvider>("schema daemon")
val SchemaCompletions = ContributionKind<ConfigSchemaCompletionProvider>("schema completion")

fun ContributionScope.schemaDaemon(kind: SchemaDataKind, f: () -> ConfigSchemaDaemonProvider) = register(SchemaDaemons, kind, f())

fun ContributionScope.schemaCompletion(kind: SchemaDataKind, f: () -> ConfigSchemaCompletionProvider) = register(SchemaCompletions, kind, f())
