// Stand-in for the progress4j library: only the members this project calls.
package dev.progress4j.api

/** How far a task has come: [completed] of [expected] units, or an unknown amount when [expected] is null. */
data class ProgressReport(val message: String, val completed: Long, val expected: Long?) {

    /** Receives progress reports. */
    interface Tracker {
        fun report(report: ProgressReport)
    }

    /** Something that can send its progress to a [Tracker]. */
    interface Trackable {
        fun trackProgressWith(tracker: Tracker): Trackable
    }

    companion object {
        fun create(message: String, completed: Long, expected: Long) = ProgressReport(message, completed, expected)

        fun createIndeterminate(message: String) = ProgressReport(message, 0, null)
    }
}
