package com.solrifen.escaperope.ui

/** Coarse human-scale age derived from a millis delta and a caller-supplied "now". */
sealed interface TimeAgo {
    data object JustNow : TimeAgo
    data class Minutes(val count: Int) : TimeAgo
    data class Hours(val count: Int) : TimeAgo
    data class Days(val count: Int) : TimeAgo
    data class Weeks(val count: Int) : TimeAgo

    companion object {
        /** The age of [thenMillis] at [nowMillis]; days are used up to two weeks, then weeks.
         *  Any gap under a minute, including a negative one, reads as "just now". */
        fun between(thenMillis: Long, nowMillis: Long): TimeAgo {
            // Integer division truncates toward zero, so any gap under 60_000 ms, including a
            // negative one, gives 0.
            val minutes = (nowMillis - thenMillis) / 60_000
            return when {
                // The history entries map onto different branches. NOW - 30_000 is 0 minutes and
                // reads JustNow. NOW - 10_030_000 is 167 minutes and gives Hours(2). NOW -
                // 100_030_000 is 1667 minutes and gives Days(1).
                minutes < 1 -> JustNow
                minutes < 60 -> Minutes(minutes.toInt())
                minutes < 24 * 60 -> Hours((minutes / 60).toInt())
                // 13 days 23 hours still reads as Days(13). Exactly 14 days falls through and
                // gives Weeks(2), so Weeks(1) never occurs.
                minutes < 14 * 24 * 60 -> Days((minutes / (24 * 60)).toInt())
                else -> Weeks((minutes / (7 * 24 * 60)).toInt())
            }
        }
    }
}
