/*
 * Sends SMS commands to traps and turns incoming SMS texts into stored response records. Each
 * command method looks up the trap's phone number by list position in TrapDataHandler, wraps it in
 * a command object and passes it to sendCmd. sendCmd sends the text over SmsManager, records the
 * command and calls ObservableResult.update. insertResponse runs the other way: it ignores texts
 * from unknown numbers, classifies the text by regex, stores the matching response and triggers
 * the same update. Only setMasterPhoneNumber and setVibrationAlert can return false, when their
 * input checks fail.
 */
package com.norvotor.trapcheck

import android.telephony.SmsManager
import java.time.LocalDateTime

object TrapCommunicator : Helper {

    // Sends the new master number to the trap if number and password are valid
    fun setMasterPhoneNumber(password: String, masterNumber: String, position: Int): Boolean {
        // Returning here means that nothing is sent or recorded if either the number or the
        // password fails validation.
        if (!TrapDataHandler.isValidPhoneNumber(masterNumber) || !TrapDataHandler.isValidPassword(password) ) {
            return false
        }
        sendCmd(
            TrapCmdSetMasterNumber(
                TrapDataHandler.get(position).phoneNumber,
                masterNumber,
                password
            )
        )
        return true
    }

    fun insertResponse (phoneNumber: String, time: LocalDateTime, smsText: String) {
        // LocalDateTime.toString gives ISO-8601 text, and that text is stored on the response.
        val timeStr = time.toString()
        if (!TrapDataHandler.trapExists(phoneNumber)) return
        // The enum declaration order decides ties: the first type whose regex matches the whole
        // text wins. The result is null when no regex matches.
        val typeEnumV = TrapResp.TypeEnum.values().firstOrNull { it.regex.matches(smsText) }
        // The null case falls to else, so unmatched texts still become TrapRespUnknown records.
        val resp = when (typeEnumV) {
            TrapResp.TypeEnum.ALERT_MAGNET ->
                TrapRespAlertMagnet(phoneNumber, smsText, timeStr)
            TrapResp.TypeEnum.ALERT_VIBRATION ->
                TrapRespAlertGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.ALERT_VIBRATION)
            TrapResp.TypeEnum.ALERT_BATTERY ->
                TrapRespAlertGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.ALERT_BATTERY)
            TrapResp.TypeEnum.ALERT_NOISE ->
                TrapRespAlertGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.ALERT_NOISE)
            TrapResp.TypeEnum.RESPONSE_MASTER_PHONE ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_MASTER_PHONE)
            TrapResp.TypeEnum.RESPONSE_SOS_PHONE ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_SOS_PHONE)
            TrapResp.TypeEnum.RESPONSE_MAGNET_ALERT ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_MAGNET_ALERT)
            TrapResp.TypeEnum.RESPONSE_VIBRATION ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_VIBRATION)
            TrapResp.TypeEnum.RESPONSE_SOUND_ALERT ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_SOUND_ALERT)
            TrapResp.TypeEnum.RESPONSE_SOUND_TIME ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_SOUND_TIME)
            TrapResp.TypeEnum.RESPONSE_ALARM_MOD ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_ALARM_MOD)
            TrapResp.TypeEnum.RESPONSE_POSITION ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_POSITION)
            TrapResp.TypeEnum.RESPONSE_STATUS ->
                TrapRespStatus(phoneNumber, smsText, timeStr)
            TrapResp.TypeEnum.RESPONSE_WEB_PLATFORM ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_WEB_PLATFORM)
            TrapResp.TypeEnum.RESPONSE_LANGUAGE ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_LANGUAGE)
            TrapResp.TypeEnum.RESPONSE_PASSWORD ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_PASSWORD)
            TrapResp.TypeEnum.RESPONSE_INCORRECT ->
                TrapRespGeneric(phoneNumber, smsText, timeStr, TrapResp.TypeEnum.RESPONSE_INCORRECT)
            else ->
                TrapRespUnknown(phoneNumber, smsText, timeStr)
        }
        // The response is stored and observers are notified only when its number belongs to a
        // known trap.
        if (TrapDataHandler.trapExists(resp.phoneNumber)) {
           TrapDataHandler.addResp(resp)
           ObservableResult.update()
        }
    }

    private fun sendCmd(sms: TrapCmd) {
        // Null service centre and null sent/delivery intents mean there is no delivery feedback.
        // The command is recorded right after the send call, whether or not the message arrives.
        // If the send call throws, addCmd and update never run.
        SmsManager.getDefault().sendTextMessage(sms.phoneNumber, null, sms.smsText, null, null)
        TrapDataHandler.addCmd(sms)
        ObservableResult.update()
    }

    fun checkTrap(position: Int) {
        sendCmd(TrapCmdStatus(TrapDataHandler.get(position).phoneNumber))
    }

    fun checkAll() {
        // One status SMS goes to each trap in position order, so three traps produce three
        // messages.
        for(i in 0 until TrapDataHandler.getNumTraps()) {
            checkTrap(i)
        }
    }

    fun setSoundAlert(enable: Boolean, position: Int): Boolean {
        sendCmd(
            TrapCmdSoundAlert(
                TrapDataHandler.get(position).phoneNumber, enable
            )
        )
        return true
    }

    fun setVibrationAlert(enable: Boolean, level: Int?, position: Int): Boolean {
        if ( enable ) { // enable
            // A null level also fails this check, so the level!! below only ever sees values 1 to
            // 4. For example, level 5 returns false and nothing is sent.
            if ( level !in 1..4 ) return false;
            sendCmd(TrapCmdEnableVibrationAlert(TrapDataHandler.get(position).phoneNumber, level!!))
        } else {
            // The level argument is ignored when disabling.
            sendCmd(TrapCmdDisableVibrationAlert(TrapDataHandler.get(position).phoneNumber))
        }
        return true
    }

    fun setWebPlatform(enable: Boolean, position: Int): Boolean {
        sendCmd(
            TrapCmdWebPlatform(
                TrapDataHandler.get(position).phoneNumber, enable
            )
        )
        return true
    }

    fun setMagnetAlert(enable: Boolean, position: Int): Boolean {
        sendCmd(
            TrapCmdMagnetAlert(
                TrapDataHandler.get(position).phoneNumber,enable
            )
        )
        return true
    }

    fun setLanguage(position: Int): Boolean {
        // The language value is always the constant 2, so no caller input chooses it.
        sendCmd(
            TrapCmdLanguage(
                TrapDataHandler.get(position).phoneNumber, 2
            )
        )
        return true
    }

    fun setPassword(password: String, position: Int): Boolean {
        sendCmd(TrapCmdPassword(TrapDataHandler.get(position).phoneNumber, password))
        // The stored password changes as soon as the command is sent, without waiting for any
        // reply from the trap.
        TrapDataHandler.get(position).password = password
        return true
    }

    fun setAlertMode(alarmMode: TrapCmdAlarmMode.TypeAlarm, position: Int): Boolean {
        sendCmd(TrapCmdAlarmMode(TrapDataHandler.get(position).phoneNumber, alarmMode))
        return true
    }
}
