/*
 * Cast request that stores a playback rate and a custom-data JSONObject. Its c method passes d(),
 * the rate and the data, in that order, to zzG on the object that RemoteMediaClient.d returns. The
 * superclass flag is false.
 */
package media.requests;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;

public final class SetPlaybackRate extends com.google.android.gms.cast.framework.media.f_2 {

    public final RemoteMediaClient remoteClient;
    public final JSONObject customData;
    public final double playbackRate;

    public SetPlaybackRate(RemoteMediaClient remoteClient, double playbackRate,
                           JSONObject customData) {
        super(remoteClient, false);
        this.remoteClient = remoteClient;
        this.playbackRate = playbackRate;
        this.customData = customData;
    }

    @Override
    public final void c() {
        RemoteMediaClient.d(remoteClient).zzG(d(), playbackRate, customData);
    }
}
