// Stand-in for the host editor's topology: the file system of a host, and the services that the
// host's backends offer (none unless a caller registers one).
package fleet.common.topology

import fleet.api.FileAddress
import fleet.api.FileInfo
import fleet.api.FsApi
import fleet.api.FsPath
import fleet.api.Os
import fleet.common.settings.SettingsKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host
import java.io.File
import kotlinx.serialization.builtins.serializer

interface Filesystem : FsApi {
  val os: Os

  companion object {
    /** The OS the local host reports; a setting, so another layout can be tried on this disk. */
    val hostOs = SettingsKey("host.os", if (File.separatorChar == '\\') "Windows" else "Linux", String.serializer(), false)

    fun lookup(hostId: String): Filesystem? = if (hostId == FileAddress.LOCAL) LocalFilesystem else null
  }
}

private object LocalFilesystem : Filesystem {
  override val os: Os get() = Os.valueOf(queryFrontendSettings(Filesystem.hostOs))

  override suspend fun list(path: FsPath): List<FileInfo> =
    File(path.joinToString()).listFiles().orEmpty().sortedBy { it.name }.map { FileInfo(it.name, it.isDirectory) }

  override suspend fun fileInfo(path: FsPath): FileInfo? =
    File(path.joinToString()).takeIf { it.exists() }?.let { FileInfo(it.name, it.isDirectory) }
}

/** A service kind; its companion is how callers name it. */
open class ServiceKind<T : Any>(val name: String) {
  val registered = ContributionKind<ServiceHandle<T>>("service $name")
}

class ServiceHandle<T : Any>(val api: T, val projectRootId: String?)

/** Registers a backend service with the host, for a project root or for all of them. */
fun <T : Any> ServiceKind<T>.register(api: T, projectRootId: String? = null) =
  Host.put(registered, api, ServiceHandle(api, projectRootId))

fun <T : Any> ServiceKind<T>.all(): List<ServiceHandle<T>> = Host.all(registered).values.toList()
