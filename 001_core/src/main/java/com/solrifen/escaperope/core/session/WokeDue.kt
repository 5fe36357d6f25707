/*
 * True while due has not passed yet; the Unit argument is unused.
 */
package com.solrifen.escaperope.core.session

import kotlin.time.ComparableTimeMark

internal fun wokeDue(due: ComparableTimeMark, ignored: Unit): Boolean = !due.hasPassedNow()
