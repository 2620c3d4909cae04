/*
 * Checks the SMS receiver with raw PDU broadcasts. A message from a known trap is stored as that
 * trap's reply and other senders are dropped, also when the process has no screen and the database
 * has to come from storage.
 */
package com.norvotor.trapcheck

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SmsReceiverTest : AppTestBase() {
    /**
     * The PDU time fields are filled from this UTC reading.
     */
    private val now = LocalDateTime.now(ZoneOffset.UTC)

    @Test
    fun anSmsFromATrapBecomesItsReplyAndOthersAreDropped() {
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        app.sendBroadcast(smsIntent(TRAP, "ID:0123456789;Battery life:85;", now))
        app.sendBroadcast(smsIntent("+436649999999", "Attention: Device detected noise", now.plusSeconds(1)))
        idle()
        assertEquals(TrapResp.TypeEnum.RESPONSE_STATUS, TrapDataHandler.get(0).responses.single().pType)
        assertEquals(color(R.color.good), rowColor(main))
        assertTrue(rowText(main).endsWith("battery 85%"))
    }

    @Test
    fun anSmsIsStoredAlsoWhenNoScreenRanInTheProcess() {
        addTrap(startMain(), TRAP, "Shed")
        // With no screen in this new process, the reply still has to reach the database file.
        newProcess()
        app.sendBroadcast(smsIntent("+436649999999", "Attention: Device detected noise", now))
        app.sendBroadcast(smsIntent(TRAP, "ID:0123456789;Battery life:85;", now.plusSeconds(1)))
        idle()
        val stored = File(app.filesDir, "database.json").readText()
        assertTrue(stored.contains("Battery life:85;"))
        // The stranger's noise alarm never reaches the file.
        assertFalse(stored.contains("noise"))
        newProcess()
        assertTrue(rowText(startMain()).endsWith("battery 85%"))
    }
}
