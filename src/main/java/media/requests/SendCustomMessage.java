/*
 * Cast request that, unlike the sibling request classes here, passes true to the superclass
 * constructor. Its c call to zzs on the object from RemoteMediaClient.d takes only the namespace
 * and the message list, with no d() argument.
 */
package media.requests;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;

public final class SendCustomMessage extends com.google.android.gms.cast.framework.media.f_2 {
  public final RemoteMediaClient remoteClient;
  public final String namespace;
  public final List messages;

  public SendCustomMessage(RemoteMediaClient remoteClient, boolean flag, String name, List msg) {
    super(remoteClient, true);
    this.remoteClient = remoteClient;
    this.namespace = name;
    this.messages = msg;
  }

  @Override
  public final void c() {
    // The stored namespace and message list are forwarded.
    RemoteMediaClient.d(remoteClient).zzs(namespace, messages);
  }
}
