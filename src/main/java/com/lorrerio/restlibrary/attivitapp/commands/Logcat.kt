/*
 * Answers a "logcat" command by dumping the device log for one tag, trimming it to a byte budget
 * and publishing it as JSON. isMyType matches the action, then handleIntent runs the logcat
 * process, passes its text through cut and sends the result through AblyHandler; one instance is
 * reused from the companion object.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context
import com.lorrerio.restlibrary.utils.Logger
import java.io.IOException

class Logcat private constructor() : com.lorrerio.restlibrary.commands.CommandMessageType() {

    companion object {
        private var instance: com.lorrerio.restlibrary.attivitapp.commands.Logcat? = null

        @JvmStatic
        fun getInstance() = instance ?: com.lorrerio.restlibrary.attivitapp.commands.Logcat().also {
            instance = it
        }
    }

    override fun isMyType(context: Context?, data: com.google.gson.JsonObject): Boolean {
        val bool = data["action"].asString == "logcat"

        if (bool) {

            Logger.info("Logcat message arrived")
        }

        return bool
    }

    override fun handleIntent(context: Context, data: com.google.gson.JsonObject?) {
        val log = try {
            // -d dumps the buffer and exits, -v time adds timestamps and -s keeps only the
            // LORRERIO tag; stderr is merged, so error text also ends up in the log.
            val process = ProcessBuilder()
                .command("logcat", "-d", "-v", "time", "-s", "LORRERIO")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader().use { it.readLines() }.joinToString(separator = "") { "$it\n" }
        } catch (e: IOException) {
            Logger.error("Logcat: cannot read the log", e)
            return
        }

        val logcat = cut(log)

        com.lorrerio.restlibrary.communications.AblyHandler.getInstance(context).publish(com.google.gson.Gson().toJson(com.lorrerio.restlibrary.model.Logcat(logcat)))
    }

    // Truncates the text so that its UTF-8 encoding stays within maxSize bytes
    fun cut(text: String): String {
        val maxSize = 60_000 //bytes
        val bytes = text.toByteArray(Charsets.UTF_8)
        val toCut = bytes.size - maxSize
        if (toCut >= 0) {
            var length = 0
            var glyphLength: Int
            var i = 0
            while (i < text.length) {
                val c = text[i]
                val charLength: Int
                if (c.toInt() <= 0x7F) {
                    charLength = 1
                    glyphLength = 0
                } else if (c.toInt() <= 0x7FF) {
                    charLength = 2
                    glyphLength = 0
                } else if (c.toInt() > 0xD7FF && c.toInt() <= 0xDFFF) {
                    charLength = 4
                    glyphLength = 1
                } else {
                    charLength = 3
                    glyphLength = 0
                }
                length += charLength
                if (length > maxSize) {
                    // Example: 59,999 ASCII chars followed by "é" reach 60,001 bytes, so
                    // substring(0, 59999) is returned, dropping the char that overflowed.
                    return text.substring(0, i)
                }
                i += glyphLength + 1
            }
        }
        return text
    }
}
