/*
 * Gson deserializer that reads a JSON string as a Date. It first tries a UTC pattern with
 * milliseconds and a literal Z, then a month-first fallback, and returns null when neither pattern
 * parses.
 */
package com.lorrerio.restlibrary.communications

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, type: Type?, context: JsonDeserializationContext?): Date? {
        val dateStr = json.asString
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        format.timeZone = TimeZone.getTimeZone("GMT")
        // The fallback keeps the default time zone, so its times are read as device-local rather
        // than GMT.
        val fallbackFormat = SimpleDateFormat("MM dd, yyyy HH:mm:ss")

        try {
            return format.parse(dateStr)
        } catch (e: ParseException) {
            try {
                return fallbackFormat.parse(dateStr)
            } catch (f: ParseException) {
                return null
            }
        }
    }
}
