/*
 * Robolectric tests of the login screen. submit builds a fresh Login activity, fills the email and
 * password fields, clicks the login button and runs idle before returning it. Each test then
 * checks whether the activity is finishing and whom FirebaseAuth reports as the current user.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.dranolio.seriousRelationship.Login.Login;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {
    static Login submit(String email, String password) {
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) l.findViewById(R.id.input_email)).setText(email);
        ((EditText) l.findViewById(R.id.input_password)).setText(password);
        l.findViewById(R.id.btn_login).performClick();
        idle();
        return l;
    }

    @Test
    public void signInMakesAccountCurrentUserAndFinishes() {
        assertTrue(submit("ana@mail.example", "secreto").isFinishing());
        assertEquals("ana", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void emptyOrBlankFieldKeepsLoginOpenAndNobodySignedIn() {
        // The two rounds are an empty password, then an email made only of spaces, which must
        // count as empty too.
        for (String[] in : new String[][] {{"ana@mail.example", ""}, {"   ", "secreto"}}) {
            // Cleared each round so the toast check sees only this submission's message, not one
            // left from the previous round.
            ShadowToast.reset();
            assertFalse(submit(in[0], in[1]).isFinishing());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertEquals(context.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        }
    }
}
