/*
 * Checks the forced update dialog on the home screen by changing the remote config values it
 * reads. ShadowRemoteContainer replaces Container.getString: keys put in its static values map are
 * returned, and any other key falls through to the real method via ContainerReflector. A test puts
 * a force_update_config JSON value, posts ConfUpdatedEvent and drains the main looper, then looks
 * up the dialog fragment by the tag update_dialog. clearRemoteValues empties the map after each
 * test, because the map is static and would otherwise carry into the next test.
 */
package com.teltator.cleaner.app.dialogs;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.tagmanager.Container;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.utils.bus.ConfUpdatedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The forced update: the home screen shows the update dialog when a new remote config version asks for it, and its
 * button opens the store page of the configured package.
 */
@Config(shadows = UpdateDialogFragmentTest.ShadowRemoteContainer.class,
        instrumentedPackages = "com.google.android.gms.tagmanager")
public class UpdateDialogFragmentTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearRemoteValues() {
        ShadowRemoteContainer.values.clear();
    }

    @Test
    public void showsWhenConfigAsksAndButtonOpensStore() {
        ShadowLooper.idleMainLooper();
        // the shipped container names no package: no update
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class,
                new Intent(app, HomeMainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("update_dialog"));

        // a new container version asks for the update
        ShadowRemoteContainer.values.put("force_update_config",
                "{\"enable\":1, \"packageName\":\"com.example.newcleaner\", \"utm\":\"Upd\"}");
        // The home screen reacts to this event; the looper is drained afterwards because the
        // dialog is added through it.
        EventBus.getDefault().post(new ConfUpdatedEvent());
        ShadowLooper.idleMainLooper();
        DialogFragment update = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("update_dialog");
        AlertDialog dialog = (AlertDialog) update.getDialog();
        assertTrue(dialog.isShowing());

        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The URL uses the package as the id and carries the utm value as referrer utm_source=Upd,
        // with the '=' encoded as %3D.
        assertEquals("market://details?id=com.example.newcleaner&referrer=utm_source%3DUpd", store.getDataString());
        // The dialog is still up after the button, so the button does not dismiss the update.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateArrivingWhileInBackgroundShowsOnReturn() {
        ShadowLooper.idleMainLooper();
        ActivityController<HomeMainActivity> home = Robolectric.buildActivity(HomeMainActivity.class,
                new Intent(app, HomeMainActivity.class)).setup();
        // Stopped before the event, so the update arrives while the screen is in the background.
        home.pause().stop();

        ShadowRemoteContainer.values.put("force_update_config",
                "{\"enable\":1, \"packageName\":\"com.example.newcleaner\", \"utm\":\"Upd\"}");
        EventBus.getDefault().post(new ConfUpdatedEvent());
        ShadowLooper.idleMainLooper();
        // restart and resume bring the stopped activity back to the front, where the dialog must
        // now be showing.
        home.restart().resume();
        ShadowLooper.idleMainLooper();

        DialogFragment update = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("update_dialog");
        assertTrue(update.getDialog().isShowing());
        home.pause().stop().destroy();
    }

    /** Remote values of a newer container version than the shipped one; other keys keep the container's own. */
    @Implements(Container.class)
    public static class ShadowRemoteContainer {
        /**
         * Static because Robolectric creates the shadow instances itself; every Container shadow
         * shares the map, and it is emptied after each test.
         */
        static final Map<String, String> values = new HashMap<>();

        @RealObject
        private Container realContainer;

        @Implementation
        public String getString(String key) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            // The @Direct call runs the real getString instead of this shadow, which would
            // otherwise call itself without end.
            return reflector(ContainerReflector.class, realContainer).getString(key);
        }
    }

    /**
     * Gives the shadow a way to reach the real, unshadowed Container.getString.
     */
    @ForType(Container.class)
    interface ContainerReflector {
        @Direct
        String getString(String key);
    }
}
