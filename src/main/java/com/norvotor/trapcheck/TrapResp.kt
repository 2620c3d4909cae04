/*
 * Models SMS texts from the trap device as a serializable sealed hierarchy. Each subclass supplies
 * its text and a TypeEnum, and isValid checks that text against the type's regex.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
sealed class TrapResp: TrapSms() {
    override val smsText: String
        get() = pSmsText
    /**
     * Matches the whole text, not a substring: "Attention: Door opened" passes ALERT_MAGNET, but
     * "Note: Attention: Door opened" fails.
     */
    open fun isValid(): Boolean {
        return pType.regex.matches(pSmsText)
    }
    abstract val pType: TypeEnum
    abstract val pSmsText: String

    /**
     * Each type carries the pattern its SMS text must fully match; matching is case-sensitive.
     */
    enum class TypeEnum (val regex: Regex) {
        ALERT_MAGNET(regex = Regex(pattern = "Attention: Door .*")),
        ALERT_VIBRATION(regex = Regex(pattern = "Attention: Device vibration.*")),
        ALERT_NOISE(regex = Regex(pattern = "Attention: Device detected noise.*")),
        ALERT_BATTERY(regex = Regex(pattern = "Less than .*% of battery.*")),
        RESPONSE_MASTER_PHONE(regex = Regex(pattern = ".*has been set for the master number.*")),
        RESPONSE_SOS_PHONE(regex = Regex(pattern = "INVALID_NOT_YET_IMPLEMENTED")),
        RESPONSE_MAGNET_ALERT(regex = Regex(pattern = "Door sensor alarm.*")),
        RESPONSE_VIBRATION(regex = Regex(pattern = "[Vv]ibration sensor alarm.*")),
        RESPONSE_SOUND_ALERT(regex = Regex(pattern = "Noise sensor alarm.*")),
        RESPONSE_SOUND_TIME(regex = Regex(pattern = "INVALID_NOT_YET_IMPLEMENTED")), /* not implemented yet */
        RESPONSE_ALARM_MOD(regex = Regex(pattern = "Alarm mode is.*")),
        RESPONSE_POSITION(regex = Regex(pattern = "INVALID_NOT_YET_IMPLEMENTED")), /* not implemented yet */
        /**
         * Needs "ID:" with exactly ten digits and a semicolon, then "Battery life:" with one to
         * three digits and a semicolon, e.g. "ID:0123456789;...Battery life:85;".
         */
        RESPONSE_STATUS(regex = Regex(pattern = "ID:\\d{10};.*Battery life:\\d{1,3};.*")),
        RESPONSE_WEB_PLATFORM(regex = Regex(pattern = "Turn .* the platform tracking.*")),
        RESPONSE_LANGUAGE(regex = Regex(pattern = "The language has been .*")),
        RESPONSE_PASSWORD(regex = Regex(pattern = "INVALID_NOT_YET_IMPLEMENTED")), /* not implemented yet */
        RESPONSE_INCORRECT(regex = Regex(pattern = "Incorrect instruction.*")),
        UNKNOWN(regex = Regex(pattern = "INTENTIONALLY_INVALID_PATTERN"))
    }
}
