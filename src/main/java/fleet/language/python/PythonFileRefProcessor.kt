package fleet.language.python

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor
import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor.Companion.FILE_PATH_PATTERN

/**
 * Matches traceback lines like File "x.py", line 12; the named group line captures 12.
 */
class PythonFileRefProcessor : RegexpFileRefMarkupProcessor("File \"$FILE_PATH_PATTERN\", line (?<line>\\d+)", 9)
