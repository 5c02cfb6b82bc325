/*
 * Decides whether a Booster is in effect at a moment by checking its date window and, when
 * timetable_enabled is true, its per-weekday time slots. Slots come from timetable keyed by a
 * weekday number as a string. They are parsed from "H:mm" text into minutes of the day, and slots
 * that fail parsing or have equal start and end are dropped.
 */
@file:JvmName("BoosterKt")

package com.lorrerio.restlibrary.model

import java.util.Calendar
import java.util.Date

/**
 * Example: " 9:05" gives 545, while "24:00", "9" or "9:5x" give null.
 */
private fun parseMinutes(time: String?): Int? {
  if (time.isNullOrBlank()) {
    return null
  }

  val parts = time.trim().split(":")
  if (parts.size != 2) {
    return null
  }

  val hour = parts[0].trim().toIntOrNull() ?: return null
  val minute = parts[1].trim().toIntOrNull() ?: return null
  if (hour !in 0..23 || minute !in 0..59) {
    return null
  }

  return hour * 60 + minute
}

private fun Booster.timetableSlots(day: Int): List<Pair<Int, Int>> {
  return timetable
      ?.get(day.toString())
      ?.mapNotNull { slot ->
        val start = parseMinutes(slot?.start)
        val end = parseMinutes(slot?.end)
        if (start == null || end == null || start == end) {
          null
        } else {
          start to end
        }
      }
      .orEmpty()
}

fun Booster.isActive(): Boolean = isActiveAt(Date())

fun Booster.isActiveAt(now: Date): Boolean {
  if (start_date != null && now.before(start_date)) {
    return false
  }

  if (end_date != null && now.after(end_date)) {
    return false
  }

  if (timetable_enabled != true) {
    return true
  }

  val calendar = Calendar.getInstance().apply { time = now }
  val minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
  // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so (d + 5) % 7 maps Monday 2
  // to 0 and Sunday 1 to 6.
  val startDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
  // Checks the previous day for slots that wrap past midnight. Example: a Monday slot 22:00–02:00
  // is 1320 to 120; at 01:00 Tuesday, minute 60 < 120 on day 0, so the booster is active.
  val previousStartDay = (startDay + 6) % 7

  // A slot whose end is before its start runs past midnight into the next day
  return timetableSlots(startDay).any { (start, end) -> minuteOfDay >= start && (end < start || minuteOfDay < end) } ||
      timetableSlots(previousStartDay).any { (start, end) -> end < start && minuteOfDay < end }
}
