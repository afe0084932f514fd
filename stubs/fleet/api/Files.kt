// Stand-in for the host editor's file API: file addresses on a host, and the local disk.
package fleet.api

import kotlinx.serialization.Serializable

typealias ProjectRootId = String

/** An absolute path, as its segments. */
@Serializable
@JvmInline
value class FsPath(val segments: List<String>) {
  fun joinToString(): String = segments.joinToString("/", prefix = "/")
}

@Serializable
data class FileAddress(val hostId: String, val path: FsPath) {
  companion object {
    const val LOCAL = "local"

    fun local(path: String) = FileAddress(LOCAL, FsPath(path.split('/').filter { it.isNotEmpty() }))
  }
}

data class FileInfo(val name: String, val isDirectory: Boolean)

enum class Os { Linux, Windows, MacOs }

val Os.isWindows: Boolean get() = this == Os.Windows

@JvmName("isWindowsOs")
fun Os.isWindows(): Boolean = isWindows

fun FsPath.parent(): FsPath? = if (segments.isEmpty()) null else FsPath(segments.dropLast(1))

fun FileAddress.parent(): FileAddress? = path.parent()?.let { copy(path = it) }

fun FileAddress.child(vararg names: String): FileAddress = copy(path = FsPath(path.segments + names))

/** A host's file system. */
interface FsApi {
  suspend fun list(path: FsPath): List<FileInfo>
  suspend fun fileInfo(path: FsPath): FileInfo?
}

suspend fun FsApi.exists(path: FsPath): Boolean = fileInfo(path) != null
