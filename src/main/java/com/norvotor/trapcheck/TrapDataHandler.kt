/*
 * Keeps the app's list of traps in memory and mirrors it to a JSON file. setPath must run first to
 * choose the file, then loadData fills pTrapDb. Each change edits pTrapDb in place and rewrites
 * the whole file through storeData. Adding, deleting, renaming or clearing a trap also notifies
 * ObservableResult, while adding commands or responses does not. Lookups by phone number go
 * through PhoneNumberUtils rather than plain string equality, so differently formatted numbers can
 * still match.
 */
package com.norvotor.trapcheck

import android.os.Build
import android.telephony.PhoneNumberUtils
import java.io.File
import java.time.LocalDateTime
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** TrapDataHandler is the singleton module that stores all data for the app */

object TrapDataHandler : Helper {
    /**
     * Holds the whole database; reading it before loadData or deleteData has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pTrapDb: TrapDatabase
    private lateinit var pFile: File
    private const val pDATA_BASE_NAME = "database.json"
    private const val pDB_VERSION = 0.0
    private const val pDEFAULT_PASSWORD = "123456"
    private const val pMAX_SMS_HIST = 30 // Only store 30 commands and responses

    /**
     * Lets callers check whether pTrapDb has been assigned before touching it.
     */
    fun isLoaded() = this::pTrapDb.isInitialized
    fun getNumTraps() = pTrapDb.traps.size
    fun get(index: Int) = pTrapDb.traps[index]
    fun setPath(path: File) {
        pFile = File(path, pDATA_BASE_NAME)
        // A missing file is created empty, so loadData's zero-length check then initializes a
        // fresh database.
        if (!pFile.exists())
            pFile.createNewFile()
    }

    private fun cleanUpSmsHistory() {
        for (trapIdx in 0 until getNumTraps()) {
            for (sms in listOf(get(trapIdx).commands, get(trapIdx).responses)) {
                // Drops from the front until at most pMAX_SMS_HIST remain, e.g. 33 stored commands
                // lose their first 3.
                while (sms.size > pMAX_SMS_HIST)
                    sms.removeFirst()
            } // for (sms...)
        } // for (trapIdx...)
    } // cleanUpSmsHistory()

    private fun storeData() {
        cleanUpSmsHistory()
        // Serializes and rewrites the entire database on every change, never appending.
        pFile.writeText(Json.encodeToString(pTrapDb)) // Store new data
    } // storeData()

    fun deleteData() {
        pTrapDb = TrapDatabase(pDB_VERSION, mutableListOf())
        storeData()
        ObservableResult.update()
    }

    fun loadData() : Boolean {
        // A file with zero length is first given an empty database, so the decode below has valid
        // JSON to read.
        if (pFile.length() == 0L) // New file, initialize
            deleteData()
        try { // Read the data base file
            pTrapDb = Json.decodeFromString(pFile.readText())
        } catch (e: SerializationException) { // Can't read file, initialize
            dbg("Read from Json failed")
            deleteData()
            return false
        }
        dbg("Read from Json\"" + pFile.readText() + '"')
        ObservableResult.update()
        return true
    } // loadData()

    fun getTrapPhoneNumbers() = pTrapDb.traps.map { it.phoneNumber }

    fun delTrap(position: Int) {
        pTrapDb.traps.removeAt(position)
        ObservableResult.update()
        storeData()
    } // delTrap()

    fun renameTrap(position: Int, newName: String) : Boolean {
        // Note: renaming cannot fail
        pTrapDb.traps[position].name = newName
        ObservableResult.update()
        storeData()
        return true
    } // renameTrap()

    private fun areSamePhoneNumber(no1: String, no2: String) : Boolean {
        // If Android version is 12 or more, use modern approach
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
             // On API 31 and later, numbers without a country prefix are read as belonging to
             // region AT.
             return PhoneNumberUtils.areSamePhoneNumber(no1, no2, "AT")
        else return PhoneNumberUtils.compare(no1, no2) // Else use old approach
    }

    private fun getPosition(phoneNumber: String) : Int {
        for (trpIdx in 0 until getNumTraps())
            // Returns the first matching index, or -1 when no trap matches.
            if (areSamePhoneNumber(phoneNumber, pTrapDb.traps[trpIdx].phoneNumber)) return trpIdx
        return -1
    } // getPosition()

    fun trapExists(phoneNumber: String) = getPosition(phoneNumber) > -1

    fun addResp(resp: TrapResp) {
        val trapIdx = getPosition(resp.phoneNumber)
        // Only add the response if it is new
        if (get(trapIdx).responses.none { it.dateTime() == resp.dateTime() })
            get(trapIdx).responses.add(resp)
        get(trapIdx).responses.sort()
        storeData()
    } // addResp()

    fun addCmd(cmd: TrapCmd) {
        // Commands are appended without a duplicate check.
        val trapIdx = getPosition(cmd.phoneNumber)
        get(trapIdx).commands.add(cmd)
        get(trapIdx).commands.sort()
        storeData()
    }

    private fun formatPhoneNumber(phoneNumber: String) =
            PhoneNumberUtils.formatNumberToE164(phoneNumber, "AT")

    fun isValidPhoneNumber(phoneNumber: String) =
            PhoneNumberUtils.isGlobalPhoneNumber(formatPhoneNumber(phoneNumber))

    fun addTrap(phoneNumber: String, trapName: String, trapPassword: String = pDEFAULT_PASSWORD) : Boolean {
        // The stored number is the E.164 form; !! throws when PhoneNumberUtils returns null
        // because it cannot format the input.
        val fmtPhoneNumber = formatPhoneNumber(phoneNumber)!!
        // The duplicate check uses the raw input with loose matching; on a match it returns false
        // and changes nothing.
        if (trapExists(phoneNumber)) return false
        // A new trap gets the current time as a string and empty command and response lists.
        pTrapDb.traps.add(Trap(fmtPhoneNumber, trapName, trapPassword,
                               LocalDateTime.now().toString(), mutableListOf(),
                               mutableListOf()))
        storeData()
        ObservableResult.update()
        return true
    } // addTrap()

    /**
     * Accepts any length up to 10 characters, including the empty string.
     */
    fun isValidPassword(password: String) = password.length <= 10

    fun clearAlarm(position: Int) {
        val trap = pTrapDb.traps[position]
        // Records only when the alarm was cleared, as LocalDateTime's ISO string form.
        trap.alertClearTime = LocalDateTime.now().toString()
        storeData()
        ObservableResult.update()
    }
} // TrapDataHandler
