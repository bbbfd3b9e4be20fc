package receiver

import android.content.BroadcastReceiver

/** Base of the app's manifest receivers. */
abstract class ReceiverBase : BroadcastReceiver()
