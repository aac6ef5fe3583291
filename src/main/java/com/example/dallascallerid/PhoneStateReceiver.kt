/*
 * Reacts to phone-state broadcasts by starting CallerIdService in the foreground with the caller's
 * number.
 */
package com.example.dallascallerid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Hands the number of a ringing call to CallerIdService while the service is on. The phone reports
 * the same ringing call more than once; the service's 10 s window drops the repeats.
 */
class PhoneStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        // Off-hook and idle broadcasts, ringing broadcasts with no number, and any call while the
        // setting is off are all ignored. The setting is read again from preferences on each
        // broadcast.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING ||
            phoneNumber.isNullOrEmpty() || !CallerIdSettings(context).isServiceEnabled
        ) return

        val serviceIntent = Intent(context, CallerIdService::class.java).apply {
            action = CallerIdService.ACTION_INCOMING_CALL
            putExtra(CallerIdService.EXTRA_PHONE_NUMBER, phoneNumber)
        }
        context.startForegroundService(serviceIntent)
    }
}
