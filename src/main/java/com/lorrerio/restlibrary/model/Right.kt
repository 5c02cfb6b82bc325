/*
 * Represents a user right whose optional expire_at is parsed as a UTC timestamp with milliseconds
 * into epoch millis, and from that into whole days remaining. A missing or unparseable value
 * yields null.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * User rights
 */
data class Right(
    val id: String,
    val key: String?,
    val title: String?,
    val image_url: String?,
    val expire_at: String?
) : Serializable {
    fun expireTime(): Long? {
        if (expire_at == null) return null
        return try {
            expireFormat().parse(expire_at)?.time
        } catch (e: ParseException) {
            null
        }
    }

    fun daysToExpire(): Long? {
        // TimeUnit truncates toward zero, so 36 hours left gives 1 and 36 hours past expiry gives
        // -1.
        return expireTime()?.let { TimeUnit.DAYS.convert(it - Date().time, TimeUnit.MILLISECONDS) }
    }

    companion object {
        const val KEY_BIRTHDAY = "birthday"

        fun expireFormat(): SimpleDateFormat {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format
        }
    }
}
