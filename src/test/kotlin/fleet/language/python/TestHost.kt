package fleet.language.python

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Loads PythonPlugin into a fresh stand-in host, runs [body], then unloads it. */
fun hostTest(body: suspend ContributionScope.() -> Unit) = runBlocking {
  val scope = Host.load(PythonPlugin, this)
  try {
    scope.body()
  }
  finally {
    scope.pluginScope.cancel()
  }
}

/** Waits until [f] gives a value, for at most five seconds. */
suspend fun <T : Any> eventually(f: suspend () -> T?): T = withTimeout(5000) {
  var value = f()
  while (value == null) {
    delay(10)
    value = f()
  }
  value
}
