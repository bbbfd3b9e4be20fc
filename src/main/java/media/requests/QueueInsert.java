/*
 * Cast request that holds one JSONObject; its c method sends d() and that object to zzq on the
 * object that RemoteMediaClient.d returns for the stored client.
 */
package media.requests;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;

public final class QueueInsert extends com.google.android.gms.cast.framework.media.f_2 {
  public final RemoteMediaClient remoteClient;
  public final JSONObject items;

  public QueueInsert(RemoteMediaClient remoteClient, JSONObject items) {
    super(remoteClient, false);
    this.remoteClient = remoteClient;
    this.items = items;
  }

  @Override
  public final void c() {
    RemoteMediaClient.d(remoteClient).zzq(d(), items);
  }

}
