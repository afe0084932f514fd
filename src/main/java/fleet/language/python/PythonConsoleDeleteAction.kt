/*
 * Runs the console delete block for one console inside a durable block, passing the plugin scope
 * along.
 */
package fleet.language.python

import fleet.kernel.plugins.PluginScope
import fleet.rpc.client.durable

class PythonConsoleDeleteAction(private val pluginScope: PluginScope) {
  suspend operator fun invoke(pythonConsoleEntity: PythonConsoleEntity) {
    durable { PythonConsoleDeleteBlock(pythonConsoleEntity, pluginScope)(this) }
  }
}
