package media.requests;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;

/**
 * Custom-message command; the only request here built with true in super.
 */
public final class SendCustomMessage extends com.google.android.gms.cast.framework.media.f_2 {
  public final RemoteMediaClient remoteClient;
  public final String namespace;

  public SendCustomMessage(RemoteMediaClient remoteClient, boolean flag, String name, List msg) {
    super(remoteClient, true);
    this.remoteClient = remoteClient;
    this.namespace = name;
  }

  @Override
  public final void c() {
    // Only the stored namespace is forwarded; the second argument is always null.
    RemoteMediaClient.d(remoteClient).zzs(namespace, null);
  }
}
