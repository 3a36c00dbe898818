/*
 * Robolectric tests that build r and s on a freshly set-up Activity and check their effects
 * through platform objects: the resource configuration, a saved-state bundle, an action mode
 * started from the window callback, insets, view visibility and a popup.
 */
package android.support.v7.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.g.bj;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DelegateTest {

    @Test
    public void nightModeFromBundleIsAppliedAndSaved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        r delegate = new r(activity, activity.getWindow(), null);
        // Building a second r on the same activity must throw IllegalStateException; if it does
        // not, fail ends the test.
        try {
            new r(activity, activity.getWindow(), null);
            fail("a second install must throw");
        } catch (IllegalStateException expected) {
        }
        Bundle saved = new Bundle();
        // The restored bundle carries the value 2. The configuration check masks uiMode with 48,
        // the night-mode bits, and expects UI_MODE_NIGHT_YES.
        saved.putInt("appcompat:local_night_mode", 2);
        delegate.a(saved);
        assertTrue(delegate.h());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & 48);
        Bundle out = new Bundle();
        // Saving into a fresh bundle must write back the same value under the same key, so restore
        // and save round-trip.
        delegate.c(out);
        assertEquals(2, out.getInt("appcompat:local_night_mode"));
        int resolved = delegate.d(0);
        assertTrue(resolved == 1 || resolved == 2);
        assertEquals(-1, delegate.d(-100));
    }

    @Test
    public void actionModesGoThroughTheWrappersInsetsFollowTheModeViewAndItsPopupFadesIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        s delegate = new s(activity, activity.getWindow(), null);
        final boolean[] created = {false};
        // The mode is started through the window callback, not the Activity. The one-element array
        // lets the anonymous callback record that onCreateActionMode ran.
        ActionMode mode = activity.getWindow().getCallback().onWindowStartingActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return created[0] = true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_PRIMARY);
        assertNotNull(mode);
        assertTrue(created[0]);

        delegate.n = new View(activity);
        // With the mode view set, insets (1, 24, 3, 4) passed through v must come back with b() at
        // 0 while d() stays 4.
        bj insets = new v(delegate).a(delegate.n, new bj(1, 24, 3, 4));
        assertEquals(0, insets.b());
        assertEquals(4, insets.d());
        delegate.n.setVisibility(View.GONE);
        // With the mode view gone, w must leave the rect's top of 24 unchanged.
        Rect rect = new Rect(0, 24, 0, 0);
        new w(delegate).a(rect);
        assertEquals(24, rect.top);

        // The action-mode popup is shown over the mode view, which then fades in.
        activity.setContentView(delegate.n);
        delegate.o = new PopupWindow(new View(activity), 100, 50);
        new y(delegate).run();
        // Advancing the main looper by one second lets the posted show and the fade run to
        // completion, so the popup is showing and the view is fully opaque.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(delegate.o.isShowing());
        assertEquals(View.VISIBLE, delegate.n.getVisibility());
        assertEquals(1.0F, delegate.n.getAlpha(), 0);
        assertNull(delegate.q_2);
    }
}
