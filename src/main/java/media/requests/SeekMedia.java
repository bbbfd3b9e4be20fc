/*
 * Cast request that stores MediaSeekOptions; its c method sends d() and those options to zzC on
 * the object that RemoteMediaClient.d returns for the stored client. The superclass flag is false.
 */
package media.requests;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class SeekMedia extends com.google.android.gms.cast.framework.media.f_2 {
  public final RemoteMediaClient remoteClient;

  public final MediaSeekOptions seekOptions;

  public SeekMedia(RemoteMediaClient remoteClient, MediaSeekOptions seekOptions) {
    super(remoteClient, false);
    this.remoteClient = remoteClient;
    this.seekOptions = seekOptions;
  }

  @Override
  public final void c() {
    RemoteMediaClient.d(remoteClient).zzC(d(), seekOptions);
  }
}
