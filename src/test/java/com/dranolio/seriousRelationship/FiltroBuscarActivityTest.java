/*
 * Checks that criteria saved on the filter screen are shown again when it is reopened and are sent
 * by both the search grid and the main deck. The filter is filled and saved, then BuscarActivity
 * and MainActivity are launched, and sent checks the four saved criteria in the first request
 * recorded for each endpoint.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dranolio.seriousRelationship.Main.MainActivity;
import com.dranolio.seriousRelationship.Matched.BuscarActivity;
import com.dranolio.seriousRelationship.Profile.FiltroBuscarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FiltroBuscarActivityTest extends AppTestSupport {
    static EditText et(Activity a, int id) { return a.findViewById(id); }

    void sent(String php) {
        // A short first page asks for the next one at once, so only the first request is read.
        waitFor(() -> !backend.requests(php).isEmpty());
        Map<String, String> r = backend.requests(php).get(0);
        assertEquals("F", r.get("jeVeuxConnaitre"));
        assertEquals("30", r.get("maxAge"));
        // The country code typed as " es " is sent trimmed and uppercased as "ES".
        assertEquals("ES", r.get("paysCode"));
        assertEquals("true", r.get("seulmentProfilsAvecPhotos"));
    }

    @Test
    public void savedCriteriaAreShownAndReachSearchAndDeck() {
        Activity f = Robolectric.buildActivity(FiltroBuscarActivity.class).setup().get();
        ((RadioGroup) f.findViewById(R.id.rg_sexe)).check(R.id.rb_mujer);
        et(f, R.id.et_max_age).setText("30");
        et(f, R.id.et_pays_code).setText(" es ");
        ((CheckBox) f.findViewById(R.id.cb_photos)).setChecked(true);
        f.findViewById(R.id.btn_guardar).performClick();
        // Opened on its own, saving only finishes the screen and starts nothing.
        assertTrue(f.isFinishing());
        assertNull(shadowOf(f).getNextStartedActivity());

        BuscarActivity b = Robolectric.buildActivity(BuscarActivity.class).setup().get();
        sent("getListUser.php");
        // Drains any activities already started, such as Login for the signed-out user, so the
        // next one read is the filter screen.
        while (shadowOf(b).getNextStartedActivity() != null) { }
        b.findViewById(R.id.filtroBuscarAc).performClick();
        // Built from the intent the search screen started, so saving now also starts
        // BuscarActivity.
        f = Robolectric.buildActivity(FiltroBuscarActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        assertEquals(R.id.rb_mujer, ((RadioGroup) f.findViewById(R.id.rg_sexe)).getCheckedRadioButtonId());
        assertEquals("30", et(f, R.id.et_max_age).getText().toString());
        assertEquals("ES", et(f, R.id.et_pays_code).getText().toString());
        assertTrue(((CheckBox) f.findViewById(R.id.cb_photos)).isChecked());
        f.findViewById(R.id.btn_guardar).performClick();
        Intent i = shadowOf(f).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(f.isFinishing());

        // The main screen's deck must send the same criteria to getListUserFotos.php.
        Robolectric.buildActivity(MainActivity.class).setup();
        sent("getListUserFotos.php");
    }
}
