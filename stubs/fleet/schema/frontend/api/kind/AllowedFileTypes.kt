// Stand-in for the host editor's run-configuration schema: what a path value may name.
package fleet.schema.frontend.api.kind

enum class AllowedFileTypes { FILE, DIRECTORY, ANY }
