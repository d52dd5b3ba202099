/*
 * Exercises the search grid screen: paging on scroll, the ad cell and banner, search by name,
 * opening a profile and the redirect to Login. open stores the profile and criteria, builds the
 * activity and waits for the first page. pages reads back the pagination value of every
 * getListUser.php request the backend recorded, so paging is checked from what was sent rather
 * than from the views. settle gives answers still in flight time to arrive before counts are read.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Matched.BuscarActivity;
import com.dranolio.seriousRelationship.Matched.PerfilCheckinMatched;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuscarActivityTest extends AppTestSupport {
    /**
     * Set by open and read by the assertions of the same test; each open replaces it with a new
     * activity.
     */
    private BuscarActivity activity;
    private RecyclerView grid;

    private void open(String criteria) {
        context.getSharedPreferences("MySharedPref", 0).edit()
                .putString("usuarioServidor_seriousRelationship",
                        "{\"user_id\":\"ana\",\"idBd\":\"1\",\"latitude\":\"40.4168\",\"longtitude\":\"-3.7038\",\"paysCode\":\"es\"}")
                .putString("criteriosBuscar", criteria).commit();
        activity = Robolectric.buildActivity(BuscarActivity.class).setup().get();
        grid = activity.findViewById(R.id.rv_matchList);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
    }

    private List<String> pages() {
        List<String> out = new ArrayList<>();
        // The result lists the pagination values in the order the requests were recorded, for
        // example "[0, 1, 2]" after three pages.
        for (Map<String, String> r : backend.requests("getListUser.php")) out.add(r.get("pagination"));
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lets the answers to any requests in flight arrive. */
    private static void settle() throws InterruptedException {
        // Three rounds of a 150 ms sleep followed by a looper idle, about 450 ms in all; an answer
        // arriving later than that is not waited for.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            idle();
        }
    }

    @Test
    public void gridPagesOnScrollWithAdCellAndBanner() throws Exception {
        // A Play install with a signed-in user is the case where the grid shows ads.
        playInstall();
        signIn("ana");
        context.getSharedPreferences("MySharedPrefAdmobAdsFacebook", 0).edit()
                .putString("admobOuFacebook", "admob").putString("admobBanner", "ca-app-pub-1/2").commit();
        open("");
        // The first page fills 10 positions, of which position 8 is the ad cell checked below.
        assertEquals(10, grid.getAdapter().getItemCount());
        LinearLayout banner = activity.findViewById(R.id.linearLayout_adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        GridLayoutManager.SpanSizeLookup span = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // View type 2 marks the ad cell, whose span size of 2 makes it take a whole row, while an
        // ordinary card such as position 7 has type 1 and span 1.
        assertEquals(2, grid.getAdapter().getItemViewType(8));
        assertEquals(2, span.getSpanSize(8));
        assertEquals(1, grid.getAdapter().getItemViewType(7));
        assertEquals(1, span.getSpanSize(7));
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pablo", text(first, R.id.tv_nombre));
        // The second line joins age, city and country with ", ".
        assertEquals("32, Barcelona, España", text(first, R.id.tv_age_ville_payes_ligne));

        // Scrolling to the last position asks for the next page, and the count grows from 10 to
        // 12.
        grid.scrollToPosition(9);
        waitFor(() -> grid.getAdapter().getItemCount() == 12);
        grid.scrollToPosition(11);
        // Reaching the new end asks for page 2, the third request.
        waitFor(() -> pages().size() == 3);
        settle(); // the empty page 2 has arrived
        // Page 2 came back empty, so scrolling away and back to the end must not ask again: the
        // pages stay 0, 1, 2 and the count stays 12.
        grid.scrollToPosition(0);
        idle();
        grid.scrollToPosition(11);
        idle();
        assertEquals("[0, 1, 2]", pages().toString());
        assertEquals(12, grid.getAdapter().getItemCount());
    }

    @Test
    public void bannerOnlyForPlayInstallsAndFromFourCards() {
        context.getSharedPreferences("MySharedPrefAdmobAdsFacebook", 0).edit()
                .putString("admobOuFacebook", "admob").putString("admobBanner", "ca-app-pub-1/2").commit();
        open("");
        // This first open is neither a Play install nor signed in, so Login is started and no
        // banner view is added.
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LinearLayout banner = activity.findViewById(R.id.linearLayout_adView);
        assertEquals(0, banner.getChildCount());
        playInstall();
        // With a maxDistance of 400 only three cards come back; the AdView is added to the
        // container but the container stays GONE.
        open("{\"maxDistance\":\"400\"}");
        assertEquals(3, grid.getAdapter().getItemCount());
        banner = activity.findViewById(R.id.linearLayout_adView);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void searchByName() throws Exception {
        open("");
        EditText search = activity.findViewById(R.id.searchBar);
        // The uppercase query matches "Lucía" and "Lucas", so the filter ignores case.
        search.setText("LU");
        settle(); // a page the grid asks for meanwhile must not bring in other names
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Lucía", text(grid.findViewHolderForAdapterPosition(0).itemView, R.id.tv_nombre));
        assertEquals("Lucas", text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.tv_nombre));
        search.setText("");
        // Clearing the query brings back the whole list: 12 when a second page was fetched during
        // settle, otherwise 10.
        assertEquals(pages().size() > 1 ? 12 : 10, grid.getAdapter().getItemCount());
    }

    @Test
    public void cardOpensProfile() {
        playInstall();
        signIn("ana");
        open("");
        idle();
        // Position 1 is Lucía's card; clicking its image starts the profile screen with the card
        // as the "classUser" extra.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_card).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerfilCheckinMatched.class.getName(), started.getComponent().getClassName());
        Cartas card = (Cartas) started.getSerializableExtra("classUser");
        assertEquals("lucia", card.getuI());
        assertEquals("3", card.getIdBd());
        assertEquals("Lucía", card.getName());
    }

    @Test
    public void signedOutUserGoesToLoginWithTaskCleared() {
        playInstall();
        activity = Robolectric.buildActivity(BuscarActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Login.class.getName(), started.getComponent().getClassName());
        // Flags are compared for equality, so no flag other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // Login must be the only activity started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
