// Stand-in for the host editor's run output links: processors that find file references in a line
// of output.
package fleet.frontend.run.api.pty

import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host

data class FileRef(val path: String, val line: Int?, val start: Int, val end: Int)

open class RegexpFileRefMarkupProcessor(pattern: String, val priority: Int) {
  private val regex = Regex(pattern)

  fun process(line: String): List<FileRef> = regex.findAll(line).map { match ->
    val path = match.groups["path"]!!
    FileRef(path.value, match.groups["line"]?.value?.toInt(), path.range.first, path.range.last + 1)
  }.toList()

  companion object {
    const val FILE_PATH_PATTERN = "(?<path>[^\"<>|\\r\\n]+?)"
  }
}

val FileRefProcessors = ContributionKind<RegexpFileRefMarkupProcessor>("file reference processor")

/** The host's part of showing a line of output: the file references that it links. */
fun fileRefsIn(line: String): List<FileRef> = Host.all(FileRefProcessors).values.flatMap { it.process(line) }
