/*
 * Checks CommandsManager.handleData on JSON commands made by the command helper. The helper leaves
 * out recipient_id or action when given null, and always carries a data.message_content of "Ciao".
 * After registering the Message type, four commands are refused: another recipient, no recipient,
 * no action and an unknown action. None of them starts an activity. Only a command for this
 * device's id with action "message" returns true and starts MessageDialogActivity with the message
 * extra.
 */
package com.lorrerio.restlibrary.commands

import android.app.Application

import com.google.gson.JsonParser
import com.lorrerio.restlibrary.attivitapp.commands.Message
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity
import com.lorrerio.restlibrary.model.CurrentDevice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommandsManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Example: command("d1", "message") gives
     * {"recipient_id":"d1","action":"message","data":{"message_content":"Ciao"}}, and
     * command(null, null) gives just the data object.
     */
    private fun command(recipient: String?, action: String?) = JsonParser.parseString(
        """{${recipient?.let { "\"recipient_id\":\"$it\"," } ?: ""}${action?.let { "\"action\":\"$it\"," } ?: ""}"data":{"message_content":"Ciao"}}"""
    ).asJsonObject

    @Test
    fun onlyCommandsForThisDeviceRunTheirType() {
        CurrentDevice.init(app)
        val me = CurrentDevice.getInstance().device_id
        val manager = CommandsManager.getInstance()
        manager.addMessageType(Message.getInstance())

        assertFalse(manager.handleData(app, command("another-device", "message")))
        assertFalse(manager.handleData(app, command(null, "message")))
        assertFalse(manager.handleData(app, command(me, null)))
        assertFalse(manager.handleData(app, command(me, "no_such_command")))
        assertNull(shadowOf(app).nextStartedActivity)

        assertTrue(manager.handleData(app, command(me, "message")))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MessageDialogActivity::class.java.name, started.component!!.className)
        assertEquals("Ciao", started.getStringExtra("message"))
    }
}
