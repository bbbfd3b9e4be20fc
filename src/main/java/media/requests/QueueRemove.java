/*
 * Cast request that holds one JSONObject; its c method sends d() and that object to zzr on the
 * object that RemoteMediaClient.d returns for the stored client.
 */
package media.requests;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;

public final class QueueRemove extends com.google.android.gms.cast.framework.media.f_2 {
  public final RemoteMediaClient remoteClient;

  public final JSONObject items;

  public QueueRemove(RemoteMediaClient remoteClient, JSONObject items) {
    super(remoteClient, false);
    this.remoteClient = remoteClient;
    this.items = items;
  }

  @Override
  public final void c() {
    RemoteMediaClient.d(remoteClient).zzr(d(), items);
  }
}
