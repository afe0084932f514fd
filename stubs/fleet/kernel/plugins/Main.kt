// Stand-in host's start: loads the Python plug-in the way the host loads a plug-in and prints
// what it registered, one line per kind of contribution.
package fleet.kernel.plugins

import fleet.language.python.PythonPlugin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

fun main() {
  runBlocking {
    val scope = Host.load(PythonPlugin, this)
    Host.kinds().forEach { (kind, keys) -> println("$kind (${keys.size}): ${keys.joinToString()}") }
    scope.pluginScope.cancel()
  }
}
