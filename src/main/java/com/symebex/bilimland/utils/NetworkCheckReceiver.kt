/*
 * Listens for system connectivity broadcasts and rebroadcasts the state under its own action. The
 * status extra is "1" when connected and "0" when the system reports no connectivity.
 */
package com.symebex.bilimland.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.symebex.bilimland.utils.enums.IntentExtraKey

class NetworkCheckReceiver : BroadcastReceiver() {

    companion object {
        val NETWORK_CHANGE_ACTION = "com.cteam.NetworkCheckReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing EXTRA_NO_CONNECTIVITY defaults to false, so that case is reported as
        // connected, "1".
        when (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            true -> {
                sendLocalReceiver(context, "0")
            }
            false -> {
                sendLocalReceiver(context, "1")
            }
        }
    }

        private fun sendLocalReceiver(context: Context, status: String) {
            val networkChangeIntent = Intent(NETWORK_CHANGE_ACTION)
            networkChangeIntent.putExtra(IntentExtraKey.STATUS.constantKey, status)
            context.sendBroadcast(networkChangeIntent)
        }
    }
