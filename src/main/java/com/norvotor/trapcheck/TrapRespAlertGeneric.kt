/*
 * Serializable alert response whose phone number, text, time and type all come from the
 * constructor; validation is inherited from TrapResp.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapRespAlertGeneric(
    override val pPhoneNumber: String,
    override val pSmsText: String,
    override val pTime: String,
    override val pType: TypeEnum
) : TrapResp() {
    init { pType in listOf(
        TypeEnum.ALERT_NOISE,
        TypeEnum.ALERT_VIBRATION,
        TypeEnum.ALERT_BATTERY,
    ) }
}
