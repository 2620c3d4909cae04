/*
 * Serializable trap command that turns vibration alerts off for the given phone number.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdDisableVibrationAlert(
    override val pPhoneNumber: String,
) : TrapCmd() {
    override val pType: TypeEnum = TrapCmd.TypeEnum.VIBRATION_OFF
}
