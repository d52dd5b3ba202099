/*
 * Robolectric tests of PerfilCheckinMatched, which shows another user's full profile. open caches
 * ana as the current user with Madrid coordinates, starts the activity with the chosen card as its
 * classUser extra and waits until the distance text is filled. text and pages then read what the
 * screen shows. The tests check the fields filled from the backend, the defaults for a partly
 * filled profile, the chat button, the report action and the banner rule.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dranolio.seriousRelationship.Chat.ChatActivity;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Matched.PerfilCheckinMatched;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.google.android.gms.ads.AdView;
import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PerfilCheckinMatchedTest extends AppTestSupport {
    private PerfilCheckinMatched activity;

    /** Opens the profile of a grid card, as BuscarAdapter does, for "ana" in Madrid. */
    private void open(String uid, String id, String name, String age) {
        // Written before the activity is built, because the report test expects currentUID and
        // currentUIDBd to come from this cached profile.
        context.getSharedPreferences("MySharedPref", 0).edit().putString("usuarioServidor_seriousRelationship",
                "{\"user_id\":\"ana\",\"idBd\":\"1\",\"latitude\":\"40.4168\",\"longtitude\":\"-3.7038\"}").commit();
        Cartas card = new Cartas();
        card.setuI(uid);
        card.setIdBd(id);
        card.setName(name);
        card.setAge(age);
        activity = Robolectric.buildActivity(PerfilCheckinMatched.class,
                new Intent(context, PerfilCheckinMatched.class).putExtra("classUser", card)).setup().get();
        // open returns only once the distance text is non-empty, so the tests read the fields
        // after the backend reply has been shown.
        waitFor(() -> text(R.id.profile_distance).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the views inside the carousel's first child, which is one per photo page.
     */
    private int pages() {
        CarouselView carousel = activity.findViewById(R.id.carouselView);
        return ((ViewGroup) carousel.getChildAt(0)).getChildCount();
    }

    @Test
    public void showsFullProfileFromBackend() {
        playInstall();
        open("marc", "4", "Marc", "41");
        // The title joins the card's name and age. Sex, status, children and habits appear as
        // Spanish labels, the distance is in miles, and this profile has three pages.
        assertEquals("Marc, 41", text(R.id.profile_name));
        assertEquals("Randonnée le week-end.", text(R.id.profile_description));
        assertEquals("Hombre", text(R.id.profile_sex));
        assertEquals("Mujer", text(R.id.profile_preferSex));
        assertEquals("41", text(R.id.profile_dateOfBirth));
        assertEquals("Paris", text(R.id.profile_ville));
        assertEquals("Francia", text(R.id.profile_pays));
        assertEquals("Divorciado/a", text(R.id.profile_etat));
        assertEquals("176", text(R.id.profile_taille));
        assertEquals("82", text(R.id.profile_poids));
        assertEquals("Ingénieur", text(R.id.profile_occupation));
        assertEquals("Universidad", text(R.id.profile_niveau));
        assertEquals("Con hijos", text(R.id.profile_enfants));
        assertEquals("No fuma", text(R.id.profile_fumer));
        assertEquals("Bebe ocasionalmente", text(R.id.profile_alcool));
        assertEquals("654 millas", text(R.id.profile_distance));
        assertEquals(3, pages());
    }

    @Test
    public void partlyFilledProfileGivesOneDefaultPageEmptyFieldsAndFarDistanceInThousands() {
        playInstall();
        open("diego", "6", "Diego", "27"); // no photos, status left empty, smoking unknown
        // With no photos the carousel still has one default page. The empty status and unknown
        // smoking value show as empty text, and a distance in the thousands is written in the form
        // 5.6K.
        assertEquals(1, pages());
        assertEquals("", text(R.id.profile_etat));
        assertEquals("", text(R.id.profile_fumer));
        assertEquals("Secundaria", text(R.id.profile_niveau));
        assertEquals("5.6K millas", text(R.id.profile_distance));
    }

    @Test
    public void fabOpensChatWithCard() {
        playInstall();
        open("marc", "4", "Marc", "41");
        // The floating button opens the chat with the same card that opened this profile.
        activity.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("marc", ((Cartas) started.getSerializableExtra("classUser")).getuI());
    }

    @Test
    public void reportPostsBothUsers() {
        playInstall();
        open("marc", "4", "Marc", "41");
        // Choosing report opens a confirmation dialog, and its positive button posts the report.
        // The report carries ana and 1 from the cached profile, marc and 4 from the card, and r.
        // The TreeMap sorts the keys, so the expected string does not depend on the order of the
        // form fields.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reportar));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.requests("insert_reportar_bloquear_contacto.php").size() == 1);
        assertEquals("{currentUID=ana, currentUIDBd=1, reportar_bloquear=r, userId=marc, userIdBd=4}",
                new TreeMap<>(backend.requests("insert_reportar_bloquear_contacto.php").get(0)).toString());
    }

    @Test
    public void bannerOnlyForPlayInstalls() {
        // The settings ask for admob with a large-banner unit. Without playInstall the signed-out
        // user is sent to Login and no banner is added; after playInstall, a visible admob AdView
        // appears.
        context.getSharedPreferences("MySharedPrefAdmobAdsFacebook", 0).edit()
                .putString("admobOuFacebook", "admob").putString("admobLargeBanner", "ca-app-pub-1/3").commit();
        open("marc", "4", "Marc", "41");
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adView1)).getChildCount());
        playInstall();
        open("marc", "4", "Marc", "41");
        ViewGroup ad = activity.findViewById(R.id.adView1);
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertTrue(ad.isShown());
    }
}
