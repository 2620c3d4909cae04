/*
 * Serializable magnet-alert SMS response, valid when the base check passes and the text mentions
 * closure or opening.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapRespAlertMagnet(override val pPhoneNumber: String,
                          override val pSmsText: String,
                          override val pTime: String,
                          override val pType: TypeEnum = TypeEnum.ALERT_MAGNET) : TrapResp() {
    override fun isValid():Boolean{
        return super.isValid() && (pSmsText.contains("closure") or  pSmsText.contains("opening"))
    }
    fun wasRemoved():Boolean{
        // Text containing opening counts as removed, even if closure also appears.
        return pSmsText.contains("opening")
    }
}
