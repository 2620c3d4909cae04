/*
 * Checks how trap replies are read: which type each text gets, which state a row shows, and how
 * many commands and replies a trap keeps. Replies go straight to TrapCommunicator.insertResponse
 * with set times, and commands come from TrapCommunicator.checkTrap, so no SMS broadcast is
 * involved.
 */
package com.norvotor.trapcheck

import android.Manifest.permission.SEND_SMS
import android.widget.TextView
import com.norvotor.trapcheck.TrapResp.TypeEnum
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrapRulesTest : AppTestBase() {
    @Test
    fun repliesAreClassifiedByTheirText() {
        addTrap(startMain(), TRAP, "Shed")
        // Types follow the text alone; the last entry, whose ID is shorter than the others, gives
        // UNKNOWN.
        val replies = listOf(
            "Attention: Door opening" to TypeEnum.ALERT_MAGNET,
            "Attention: Device vibration" to TypeEnum.ALERT_VIBRATION,
            "Attention: Device detected noise" to TypeEnum.ALERT_NOISE,
            "Less than 20% of battery" to TypeEnum.ALERT_BATTERY,
            "0664 has been set for the master number" to TypeEnum.RESPONSE_MASTER_PHONE,
            "Door sensor alarm on" to TypeEnum.RESPONSE_MAGNET_ALERT,
            "vibration sensor alarm off" to TypeEnum.RESPONSE_VIBRATION,
            "Noise sensor alarm on" to TypeEnum.RESPONSE_SOUND_ALERT,
            "Alarm mode is SMS" to TypeEnum.RESPONSE_ALARM_MOD,
            "ID:0123456789;Battery life:85;" to TypeEnum.RESPONSE_STATUS,
            "Turn on the platform tracking" to TypeEnum.RESPONSE_WEB_PLATFORM,
            "The language has been set" to TypeEnum.RESPONSE_LANGUAGE,
            "Incorrect instruction" to TypeEnum.RESPONSE_INCORRECT,
            "ID:12;Battery life:85;" to TypeEnum.UNKNOWN)
        val start = LocalDateTime.now()
        // Each reply is one second later than the one before, so the stored order matches the
        // list.
        replies.forEachIndexed { i, (text, _) -> TrapCommunicator.insertResponse(TRAP, start.plusSeconds(i + 1L), text) }
        assertEquals(replies.map { it.second }, TrapDataHandler.get(0).responses.map { it.pType })
        // A space after "Battery life:" leaves the battery level unread.
        assertNull(TrapRespStatus(TRAP, "ID:0123456789;Battery life: 85;", "").batteryStatus)
    }

    @Test
    fun theRowShowsAnUnclearedAlarmElsePendingElseTheNewestReply() {
        grant(SEND_SMS)
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        // A trap with no replies shows the not-available text.
        assertEquals(app.getString(R.string.not_available), rowText(main))
        fun shows(color: Int, text: String) {
            assertEquals(color(color), rowColor(main))
            // Only the text after the first "] " is compared, skipping the prefix before it.
            assertEquals(text, rowText(main).substringAfter("] "))
        }
        fun reply(text: String) = TrapCommunicator.insertResponse(TRAP, LocalDateTime.now(), text)
        reply("ID:0123456789;Battery life:85;")
        shows(R.color.good, "battery 85%")
        reply("Incorrect instruction")
        shows(R.color.neutral, "RESPONSE_INCORRECT")
        reply("Hello")
        // Text that matches no rule shows in the invalid colour.
        shows(R.color.invalid, app.getString(R.string.unknown_response))
        TrapCommunicator.checkTrap(0)
        // A command sent without a reply yet takes precedence over the last reply.
        shows(R.color.pending, "STATUS (pending)")
        reply("Attention: Door closure")
        shows(R.color.alert, "Door closed")
        reply("Alarm mode is SMS")
        // A plain reply after an alarm doesn't replace it; the alarm stays shown.
        shows(R.color.alert, "Door closed")
        reply("Attention: Door opening")
        // A newer alarm replaces the older one.
        shows(R.color.alert, "Door opened")
        assertEquals(app.getString(R.string.alarm_text), row(main, 0).findViewById<TextView>(R.id.alarm_symbol).text)
    }

    @Test
    fun eachListKeepsItsNewest30AndADuplicateReplyOnce() {
        grant(SEND_SMS)
        addTrap(startMain(), TRAP, "Shed")
        val start = LocalDateTime.now()
        for (i in 1..32) TrapCommunicator.insertResponse(TRAP, start.plusSeconds(i.toLong()), "Alarm mode is $i")
        // It has the same time and text as the reply before, so it is stored once.
        TrapCommunicator.insertResponse(TRAP, start.plusSeconds(32), "Alarm mode is 32")
        // Thirty-one commands, one more than a list keeps.
        repeat(31) { TrapCommunicator.checkTrap(0) }
        newProcess()
        startMain()
        val trap = TrapDataHandler.get(0)
        // After the reload each list holds 30: the oldest command and the two oldest replies were
        // dropped, leaving replies 3 to 32.
        assertEquals(listOf(30, 30), listOf(trap.commands.size, trap.responses.size))
        assertEquals(listOf("Alarm mode is 3", "Alarm mode is 32"), listOf(trap.responses.first().smsText, trap.responses.last().smsText))
    }
}
