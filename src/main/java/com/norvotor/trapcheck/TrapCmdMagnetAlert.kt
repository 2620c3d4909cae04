/*
 * Switches the trap's magnet alert on or off, using the shared on/off SMS formatting.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdMagnetAlert(
    override val pPhoneNumber: String,
    override val pEnable: Boolean
) : TrapCmdOnOff() {

    override val pType = TypeEnum.MAGNET_ALERT
}
