// Stand-in for Google Play services' Cast framework: publishes the Cast
// receivers as media routes while discovery is requested; selecting one starts a session.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.IntentFilter
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteDiscoveryRequest
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent

/**
 * Publishes one route per listed name, with ids receiver-0, receiver-1 and so on, while any
 * discovery request is set, unlike the Cast framework, which finds receivers on the network;
 * selecting a route starts a SessionManager session.
 */
internal class ReceiverProvider(
    context: Context,
    private val names: List<String>,
    private val sessions: SessionManager,
) : MediaRouteProvider(context) {
    override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) {
        val filter = IntentFilter().apply {
            addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        }
        val found = MediaRouteProviderDescriptor.Builder()
        if (request != null) {
            names.forEachIndexed { i, name ->
                found.addRoute(
                    MediaRouteDescriptor.Builder("receiver-$i", name)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(100)
                        .setEnabled(true)
                        .build(),
                )
            }
        }
        descriptor = found.build()
    }

    override fun onCreateRouteController(routeId: String): RouteController? {
        val name = names.getOrNull(routeId.removePrefix("receiver-").toIntOrNull() ?: -1) ?: return null
        return object : RouteController() {
            override fun onSelect() = sessions.start(routeId, name)

            override fun onUnselect(reason: Int) = sessions.routeUnselected(routeId)
        }
    }
}
