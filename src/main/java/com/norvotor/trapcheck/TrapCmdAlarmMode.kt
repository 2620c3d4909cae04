/*
 * Builds the "mod" command that selects how the trap raises an alarm.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdAlarmMode(
    override val pPhoneNumber: String,
    val pAlarmMode: TypeAlarm
) : TrapCmd() {
    override val pType: TypeEnum = TypeEnum.ALARM_MODE

    enum class TypeAlarm(val id: Int) {
        SMS_CALL(1),
        CALL_ONLY(2),
        SMS_ONLY(3)
    }

    override val smsText: String get() {
        // Fills the %d with the mode id, so SMS_ONLY yields "mod,3#".
        return String.format(pType.cmd, pAlarmMode.id)
    }
}
