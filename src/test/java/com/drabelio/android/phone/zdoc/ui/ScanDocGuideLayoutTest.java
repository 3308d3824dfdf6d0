/*
 * Checks ScanDocGuideLayout's guide animation on a 320x480 dp mdpi screen, where one dp is one
 * pixel. showDocGuideAnim sizes and places the guide inside its FrameLayout parent. Page 0 then
 * slides the guide, and page 1 flips from the front image to the back. idleFor moves the looper
 * clock forward to sample the animation at 1 s and then to pass the point where the guide hides
 * itself. hiddenAnim is checked on its own, on a guide that is never laid out.
 */
package com.drabelio.android.phone.zdoc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.drabelio.builder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w320dp-h480dp-mdpi")
public class ScanDocGuideLayoutTest {

    @Test
    public void slidesThenFlipsTheGuideImages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ScanDocGuideLayout guide = new ScanDocGuideLayout(activity);
        parent.addView(guide);
        activity.setContentView(parent);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Idling lets layout run, so parent.getHeight() is final before it is used in the
        // topMargin check.
        looper.idle();
        View front = guide.findViewById(R.id.guideFront);
        View back = guide.findViewById(R.id.guideBack);

        guide.showDocGuideAnim(0, 0.5f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) guide.getLayoutParams();
        assertEquals(224, params.width);
        assertEquals(141, params.height);
        // 70 equals 141 / 2 in integer arithmetic, so the guide's centre lines up with the
        // parent's centre.
        assertEquals(parent.getHeight() / 2 - 70, params.topMargin);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
        looper.idleFor(Duration.ofMillis(1000));
        // One second in, the page 0 slide has moved the guide to a translationX of 48 px.
        assertEquals(48f, guide.getTranslationX(), 0f);
        looper.idleFor(Duration.ofSeconds(5));
        // After five more seconds the guide has hidden itself, without any call from the test.
        assertEquals(View.INVISIBLE, guide.getVisibility());

        guide.showDocGuideAnim(1, 0.5f);
        assertEquals(View.VISIBLE, back.getVisibility());
        looper.idleFor(Duration.ofMillis(1000));
        // Once the flip finishes, the front is turned 180 degrees and fully transparent, and the
        // back is unrotated and opaque.
        assertEquals(180f, front.getRotationY(), 0f);
        assertEquals(0f, front.getAlpha(), 0f);
        assertEquals(0f, back.getRotationY(), 0f);
        assertEquals(1f, back.getAlpha(), 0f);
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, guide.getVisibility());
    }

    @Test
    public void onlyMimicsHideTheGuideAfterPageZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ScanDocGuideLayout guide = new ScanDocGuideLayout(activity);
        parent.addView(guide);
        // This parent is never set as content and the looper never runs, so only the direct effect
        // of hiddenAnim is seen.
        guide.showDocGuideAnim(1, 0.5f);
        // hiddenAnim(true, false) leaves the guide visible; hiddenAnim(false, true) hides it at
        // once, with no looper time passing.
        guide.hiddenAnim(true, false);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.hiddenAnim(false, true);
        assertEquals(View.INVISIBLE, guide.getVisibility());
    }
}
