/*
 * Verdict of trendResult on whether a command moved the counter.
 */
package com.lorrerio.attivitapp_tablet.battery

enum class TrendResult { EFFECTIVE, NOT_EFFECTIVE, INCONCLUSIVE }
