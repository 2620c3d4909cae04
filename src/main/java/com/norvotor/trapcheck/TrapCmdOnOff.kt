/*
 * Base for on/off commands: subclasses give pType and pEnable, and smsText fills ON_TXT or OFF_TXT
 * into pType.cmd.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
sealed class TrapCmdOnOff : TrapCmd() {

    abstract val pEnable: Boolean

    override val smsText: String get() =
        if (pEnable) String.format(pType.cmd, ON_TXT)
        else String.format(pType.cmd, OFF_TXT)
}
