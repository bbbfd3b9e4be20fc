/*
 * Cast request whose c method passes d() and the stored MediaLoadRequestData to zzp on the object
 * that RemoteMediaClient.d returns for the stored client. The constructor gives the superclass the
 * client and false.
 */
package media.requests;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class LoadMediaCommand extends com.google.android.gms.cast.framework.media.f_2 {
  public final RemoteMediaClient remoteClient;

  public final MediaLoadRequestData loadData;

  public LoadMediaCommand(RemoteMediaClient remoteClient, MediaLoadRequestData loadData) {
    super(remoteClient, false);
    this.remoteClient = remoteClient;
    this.loadData =loadData;
  }

  @Override
  public final void c() {
    RemoteMediaClient.d(remoteClient).zzp(d(), loadData);
  }
}
