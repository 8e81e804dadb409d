// Stand-in for the progress4j library: only the members this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

/** A tracker that drops every report. */
object IgnoreProgress : ProgressReport.Tracker {
    override fun report(report: ProgressReport) {}
}
