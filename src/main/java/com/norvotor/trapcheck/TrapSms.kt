/*
 * Holds a serializable SMS with a sender number and time text, formats the number for display, and
 * sorts messages by their parsed time.
 */
package com.norvotor.trapcheck

import android.telephony.PhoneNumberUtils.formatNumber
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
sealed class TrapSms: Helper, Comparable<TrapSms> {
    abstract val pPhoneNumber:String
    abstract val pTime:String

    // Formatted using Austrian numbering rules
    val phoneNumber:String
        get() = formatNumber(pPhoneNumber,"AT")
    abstract val smsText:String

    /**
     * Parses pTime anew on each call as an ISO local date-time; other formats throw
     * DateTimeParseException, which also breaks compareTo.
     */
    fun dateTime(): LocalDateTime {
        return LocalDateTime.parse(pTime)
    }

    override fun compareTo(other: TrapSms): Int {
        return this.dateTime().compareTo(other.dateTime())
    }
}
