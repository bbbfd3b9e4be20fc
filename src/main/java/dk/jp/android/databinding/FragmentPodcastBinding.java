// Hand-written view binding for layout/fragment_podcast.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a LinearLayout root holding artwork, a title, a time text and five ImageButton controls.
 * bind succeeds only when all eight children are present.
 */
public final class FragmentPodcastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView artworkView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final ImageButton rewindButton;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final ImageButton forwardButton;

  @NonNull
  public final ImageButton skipButton;

  @NonNull
  public final ImageButton stopButton;

  /**
   * Parameter order mirrors both the field order and the order of bind's lookups.
   */
  private FragmentPodcastBinding(@NonNull LinearLayout rootView, @NonNull ImageView artworkView, @NonNull TextView titleView, @NonNull TextView timeView, @NonNull ImageButton rewindButton, @NonNull ImageButton playButton, @NonNull ImageButton forwardButton, @NonNull ImageButton skipButton, @NonNull ImageButton stopButton) {
    this.rootView = rootView;
    this.artworkView = artworkView;
    this.titleView = titleView;
    this.timeView = timeView;
    this.rewindButton = rewindButton;
    this.playButton = playButton;
    this.forwardButton = forwardButton;
    this.skipButton = skipButton;
    this.stopButton = stopButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPodcastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets matching layout parameters. addView does the
    // attaching, so the returned binding always wraps the podcast root itself.
    View root = inflater.inflate(R.layout.fragment_podcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPodcastBinding bind(@NonNull View rootView) {
    // id is set before each lookup and never cleared, so it names the failing view when control
    // leaves the block.
    int id;
    missingId: {
      id = R.id.artwork_view;
      // artworkView is typed ImageView, so any ImageView subclass placed under artwork_view is
      // accepted.
      ImageView artworkView = rootView.findViewById(id);
      if (artworkView == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.time_view;
      TextView timeView = rootView.findViewById(id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.rewind_button;
      // The five controls are cast to ImageButton, so a plain ImageView under rewind_button or any
      // other control id throws ClassCastException here.
      ImageButton rewindButton = rootView.findViewById(id);
      if (rewindButton == null) {
        break missingId;
      }

      id = R.id.play_button;
      ImageButton playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.forward_button;
      ImageButton forwardButton = rootView.findViewById(id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.skip_button;
      ImageButton skipButton = rootView.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      // If skip_button and stop_button are both absent, the search stops at skip_button, and
      // stop_button is never looked up.
      id = R.id.stop_button;
      ImageButton stopButton = rootView.findViewById(id);
      if (stopButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, once all children were found.
      return new FragmentPodcastBinding((LinearLayout) rootView, artworkView, titleView, timeView, rewindButton, playButton, forwardButton, skipButton, stopButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. The
    // id must be a resource known to the root's Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
