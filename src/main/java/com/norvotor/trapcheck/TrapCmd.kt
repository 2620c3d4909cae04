/*
 * Models the commands sent to a trap by SMS. Each concrete subclass fixes a TypeEnum and, when the
 * command takes arguments, overrides smsText to fill that type's format template.
 */
package com.norvotor.trapcheck

import java.time.LocalDateTime

import kotlinx.serialization.Serializable

@Serializable
sealed class TrapCmd : TrapSms() {
    override val pTime: String = LocalDateTime.now().toString()

    /**
     * Returns the template unformatted, which is a finished command only for zero-argument types
     * such as STATUS or POSITION.
     */
    override val smsText: String get() {
        return this.pType.cmd
    }

    abstract val pType: TypeEnum

    /**
     * Here cmd_args equals the number of format placeholders in cmd, for example 3 for
     * "%s,sos%d,%s#".
     */
    enum class TypeEnum(val cmd: String, var cmd_args: Int) {
        MASTER_PHONE("%s,sos1,%s#", cmd_args = 2),// PASSWORD,sos1,456h87sj#
        SOS_PHONE("%s,sos%d,%s#", cmd_args = 3),// PASSWORD,sos1,456h87sj#
        MAGNET_ALERT("d%s#", cmd_args = 1),// 'on' or 'off'
        VIBRATION_ON("von,%d#", cmd_args = 1),// in seconds
        VIBRATION_OFF("voff#", cmd_args = 0),
        SOUND_ALERT("n%s#", cmd_args = 1),// ('on' or 'off')
        SOUND_TIME("ntim,%d#", cmd_args = 1),// in seconds
        ALARM_MODE("mod,%d#", cmd_args = 1),
        POSITION("dw#", cmd_args = 0),
        STATUS("dsp#", cmd_args = 0),
        WEB_PLATFORM("g%s#", cmd_args = 1),
        LANGUAGE("lag,%d#", cmd_args = 1),
        PASSWORD("%s,t,password#", cmd_args = 1)//new password
    }

    companion object {
        // arguments for 'd' and 'n'
        const val ON_TXT = "on"
        const val OFF_TXT = "off"
    }
}
