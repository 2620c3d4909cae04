package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapRespStatus(
    override val pPhoneNumber: String,
    override val pSmsText: String,
    override val pTime: String) :
        TrapResp() {

    override val pType: TypeEnum = TypeEnum.RESPONSE_STATUS
    companion object {
        private const val pBatteryMarker : String = "Battery life:"
    }

    override fun isValid() : Boolean {
        return super.isValid() && batteryStatus != null
    }

    // Number found between the battery marker and the next ';' in the SMS text
    val batteryStatus : Int? get() {
        var batteryPart = pSmsText.split(pBatteryMarker)
        if(batteryPart.size > 1) {
            batteryPart = batteryPart[1].split(";")
        }
        // A missing marker, or no ';' after it, leaves a single element, so null is returned.
        if(batteryPart.size > 1) {
            // "Battery life:80;" gives 80; any non-digit before ';', including a space, gives null.
            return batteryPart[0].toIntOrNull()
        }
        return null
    }
}
