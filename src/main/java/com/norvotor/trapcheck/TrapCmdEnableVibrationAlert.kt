package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdEnableVibrationAlert(
    override val pPhoneNumber: String,
    private val pLevel: Int,
) : TrapCmd() {
    override val pType: TypeEnum = TrapCmd.TypeEnum.VIBRATION_ON

    // The command template of the type takes the vibration level as its argument
    override val smsText: String get() {
        // Formatting follows the default locale, which decides the digits written for pLevel.
        return String.format(pType.cmd, pLevel)
    }
}
