// Hand-written view binding for layout/fragment_video.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import dk.jp.android.R;

/**
 * Binds a FrameLayout root holding an ExoPlayer AspectRatioFrameLayout and a StyledPlayerView,
 * both required.
 */
public final class FragmentVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AspectRatioFrameLayout videoFrame;

  @NonNull
  public final StyledPlayerView videoPlayer;

  private FragmentVideoBinding(@NonNull FrameLayout rootView, @NonNull AspectRatioFrameLayout videoFrame, @NonNull StyledPlayerView videoPlayer) {
    this.rootView = rootView;
    this.videoFrame = videoFrame;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout parameters only. addView does the attaching, so the returned
    // binding wraps the FrameLayout root, and attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.video_frame;
      // Casting to the ExoPlayer UI classes means the layout must declare those classes, or
      // subclasses, under video_frame and video_player.
      AspectRatioFrameLayout videoFrame = rootView.findViewById(id);
      if (videoFrame == null) {
        break missingId;
      }

      id = R.id.video_player;
      // videoPlayer is searched from the root, so it does not have to be nested inside videoFrame.
      StyledPlayerView videoPlayer = rootView.findViewById(id);
      if (videoPlayer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after both children were found.
      return new FragmentVideoBinding((FrameLayout) rootView, videoFrame, videoPlayer);
    }
    // For example, a missing video_player produces "Missing required view with ID:
    // dk.jp.android:id/video_player".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
