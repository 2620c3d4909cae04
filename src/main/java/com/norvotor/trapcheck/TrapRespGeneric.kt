/*
 * Holds a serializable SMS response whose type is given by the caller, but it must be one of the
 * twelve listed response types; validity comes from the base class unchanged.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapRespGeneric(
    override val pPhoneNumber: String,
    override val pSmsText: String,
    override val pTime: String,
    override val pType: TypeEnum
) : TrapResp() {
    init {
        // Construction, deserialization included, throws IllegalArgumentException for any other
        // type, for example ALERT_MAGNET, which TrapRespAlertMagnet handles.
        require(listOf(
            TypeEnum.RESPONSE_MASTER_PHONE,
            TypeEnum.RESPONSE_SOS_PHONE,
            TypeEnum.RESPONSE_MAGNET_ALERT,
            TypeEnum.RESPONSE_VIBRATION,
            TypeEnum.RESPONSE_SOUND_ALERT,
            TypeEnum.RESPONSE_SOUND_TIME,
            TypeEnum.RESPONSE_ALARM_MOD,
            TypeEnum.RESPONSE_POSITION,
            TypeEnum.RESPONSE_WEB_PLATFORM,
            TypeEnum.RESPONSE_LANGUAGE,
            TypeEnum.RESPONSE_INCORRECT,
            TypeEnum.RESPONSE_PASSWORD
        ).contains(pType))
    }
}
