/*
 * Turns each incoming SMS broadcast into a trap response: it loads TrapDataHandler if needed,
 * joins all PDU bodies, and passes the first PDU's sender and local time to
 * TrapCommunicator.insertResponse.
 */
package com.norvotor.trapcheck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

//! Receives incoming SMS and hands them
//! to the TrapCommunicator as a response.
class SmsReceiver:BroadcastReceiver(), Helper {

    private val pPduType:String = "pdus"

    override fun onReceive(context:Context, intent:Intent) {

        dbg("reading a message")
        // Android starts the process for an SMS also when no screen has loaded the data yet.
        if (!TrapDataHandler.isLoaded()) {
            TrapDataHandler.setPath(context.filesDir)
            TrapDataHandler.loadData()
        }
        val bnd = intent.extras
        // A broadcast without extras throws here; format tells createFromPdu how to decode each
        // PDU.
        val format = bnd!!.getString("format")
        val pdusObj = bnd.get(pPduType) as Array<Any>?
        if (pdusObj != null) {
            val messages = arrayOfNulls<SmsMessage>(pdusObj.size)
            var tmpMessageStr:String = ""
            // A long SMS arrives as several PDUs, and joining their bodies in order rebuilds the
            // full text.
            for (iInd in pdusObj.indices) {
                messages[iInd] = SmsMessage.createFromPdu(pdusObj[iInd] as ByteArray, format)
                tmpMessageStr += messages[iInd]!!.messageBody
            }
            // Converted in the device's default time zone.
            val tmpResponseDateTime: LocalDateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(messages.get(0)?.timestampMillis!!),
                ZoneId.systemDefault()
            )
            TrapCommunicator.insertResponse(
                messages.get(0)?.originatingAddress!!,
                tmpResponseDateTime,
                tmpMessageStr
            )
        }
    }
}
