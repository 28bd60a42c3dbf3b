// Stand-in for Google Play services' Cast framework: a session with one
// receiver, which keeps its volume and mute and plays what its RemoteMediaClient sends.
package com.google.android.gms.cast.framework

import android.util.Log
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastSession internal constructor(val castDevice: CastDevice) {
    val remoteMediaClient = RemoteMediaClient(castDevice.friendlyName)

    private var level = 1.0
    private var muted = false

    val volume get() = level
    val isMute get() = muted

    fun setVolume(value: Double) {
        level = value
        Log.i("CastReceiver", "${castDevice.friendlyName}: volume $level")
    }

    fun setMute(value: Boolean) {
        muted = value
        Log.i("CastReceiver", "${castDevice.friendlyName}: muted $muted")
    }
}
