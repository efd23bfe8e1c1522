/*
 * Robolectric tests of the password screen. On the first run the password must be typed twice to
 * be set, after which the screen finishes, and the first test expects LockMasterActivity to start.
 * Later opens ask for that password: a wrong one shows an error and keeps the screen open, while
 * the right one finishes it. The helpers open the screen with its package and source extras, type
 * into the input and press OK, and read a view's text.
 */
package com.lzx.lock.app.activities;

import com.teltator.cleaner.AppTestCase;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.awful.silence.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockDeleteSelfPasswordActivityTest extends AppTestCase {

    @Test
    public void firstPasswordIsSetAndKept() {
        LockDeleteSelfPasswordActivity screen = open("com.lzx.lock", "lock_from_lock_main_activity");
        assertEquals("Set a password", text(screen, R.id.lock_password_hint));
        enter(screen, "1234");
        assertEquals("Enter the password again", text(screen, R.id.lock_password_hint));
        enter(screen, "1234");
        assertTrue(screen.isFinishing());
        assertEquals(LockMasterActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A second open finds the password already saved, so it asks for it instead of setting a
        // new one.
        screen = open("com.lzx.lock", "lock_from_lock_main_activity");
        assertEquals("Enter the password", text(screen, R.id.lock_password_hint));
        enter(screen, "1234");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rightPasswordLetsThroughWrongDoesNot() {
        LockDeleteSelfPasswordActivity screen = open("com.lzx.lock", null);
        // Two equal entries set the password before another app's screen is tested.
        enter(screen, "1234");
        enter(screen, "1234");

        // A different package is checked against the same password.
        screen = open("com.example.mail", null);
        enter(screen, "9999");
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_password_error).getVisibility());
        assertEquals("Wrong password", text(screen, R.id.lock_password_error));
        enter(screen, "1234");
        assertTrue(screen.isFinishing());
    }

    private static LockDeleteSelfPasswordActivity open(String packageName, String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockDeleteSelfPasswordActivity.class);
        intent.putExtra("lock_package_name", packageName);
        intent.putExtra("lock_from", from);
        // setup takes the activity through create, start and resume, so its views exist before the
        // test reads them.
        return Robolectric.buildActivity(LockDeleteSelfPasswordActivity.class, intent).setup().get();
    }

    private static void enter(LockDeleteSelfPasswordActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.lock_password_input)).setText(password);
        screen.findViewById(R.id.lock_password_ok).performClick();
    }

    private static String text(LockDeleteSelfPasswordActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
