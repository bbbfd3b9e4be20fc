/*
 * Moves a view by translation across a sequence of callbacks. c records the view's on-screen Y
 * position. e reads the new Y and sets translationY to start minus end. d sets translationY to
 * a9.a_2.c(offset, 0, animation.b()) for the first running animation whose c() bits overlap
 * u1_2.m_2.c(). b resets translationY to 0. The two int fields carry these values from c through e
 * to d.
 */
package ui.insets;

import android.view.View;

import java.util.List;

import u0.h1_2;
import u0.u1_2;

public class ImeInsetsAnimationCallback extends h1_2.b_2 {
  public final View view;

  public final int[] screenLocation = new int[2];
  public int screenStartY;
  public int translationOffset;

  public ImeInsetsAnimationCallback(View view) {
    super(0);
    this.view = view;
  }

  @Override
  public void b(h1_2 animation) {
    view.setTranslationY(0);
  }

  @Override
  public void c(h1_2 animation) {
    view.getLocationOnScreen(screenLocation);
    screenStartY = screenLocation[1];
  }

  @Override
  public u1_2 d(
      u1_2 insets, List runningAnimations) {
    for (h1_2 animation : (List<h1_2>) runningAnimations) {
      if ((animation.c() & u1_2.m_2.c()) != 0) {
        final float translationY = a9.a_2.c(translationOffset, 0, animation.b());
        view.setTranslationY(translationY);
        // Only the first matching animation drives the translation; any others are ignored.
        break;
      }
    }
    return insets;
  }

  @Override
  public h1_2.a_2 e(
      h1_2 animation,
          h1_2.a_2 bounds) {
    view.getLocationOnScreen(screenLocation);
    final int screenEndY = screenLocation[1];
    // Example: a start Y of 1500 and an end Y of 900 give an offset of 600, so the view is drawn
    // 600 pixels lower, back at its old position.
    translationOffset = screenStartY - screenEndY;
    view.setTranslationY(translationOffset);
    return bounds;
  }
}
