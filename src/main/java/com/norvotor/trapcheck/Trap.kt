/*
 * Holds one trap's phone number, name, password, alert-clear time kept as ISO date-time text, and
 * its command and response logs.
 */
package com.norvotor.trapcheck

import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
class Trap(
    val phoneNumber: String,
    var name: String,
    var password: String,
    var alertClearTime: String,
    val commands: MutableList<TrapCmd>,
    val responses: MutableList<TrapResp>
) {
    fun getAlertClearTime(): LocalDateTime {
        return LocalDateTime.parse(alertClearTime)
    }
}
