/*
 * Checks the backend's search rules from the client side. Each case stores the signed-in profile
 * and a criteria JSON in the prefs the screens read, launches a real activity under Robolectric,
 * waits for the asynchronous answer and compares the names its adapter holds. deck reads the swipe
 * deck on the main screen, and grid reads the search grid.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.*;

import android.widget.Adapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.seriousRelationship.Main.MainActivity;
import com.dranolio.seriousRelationship.Matched.BuscarActivity;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The backend's rules, through the requests the screens send for "ana" in Madrid. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest extends AppTestSupport {

    private void prefs(String criteria) {
        // Both keys are committed together, so the next activity built reads this profile and
        // these criteria only.
        context.getSharedPreferences("MySharedPref", 0).edit().putString("usuarioServidor_seriousRelationship",
                "{\"user_id\":\"ana\",\"idBd\":\"1\",\"latitude\":\"40.4168\",\"longtitude\":\"-3.7038\",\"paysCode\":\"ES\"}")
                .putString("criteriosBuscar", criteria).commit();
    }

    private List<String> deck(Adapter a) {
        List<String> out = new ArrayList<>();
        // Each item is cast to Cartas, so any other item type in the adapter throws
        // ClassCastException.
        for (int i = 0; i < a.getCount(); i++) out.add(((Cartas) a.getItem(i)).getName());
        return out;
    }

    /** The names in the search grid, each cell bound by the grid's adapter. */
    private List<String> grid(String criteria) {
        prefs(criteria);
        // setup() runs create, start and resume, so the list request has already gone out when the
        // grid is looked up.
        RecyclerView rv = Robolectric.buildActivity(BuscarActivity.class).setup().get().findViewById(R.id.rv_matchList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        // An empty answer never meets this condition, and the test then fails after waitFor's 10 s
        // limit.
        waitFor(() -> a.getItemCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Cells are created and bound through the adapter itself rather than taken from the
            // laid-out RecyclerView, so positions off screen are read too.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.tv_nombre)).getText().toString());
        }
        return out;
    }

    @Test
    public void likedPersonLeavesTheNextDeck() {
        prefs("{\"maxDistance\":\"250\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeFlingAdapterView frame = main.findViewById(R.id.frame);
        // With a maxDistance of 250 the deck is expected to hold exactly two cards.
        waitFor(() -> frame.getAdapter() != null && frame.getAdapter().getCount() == 2);
        assertEquals("[Lucía, Elena]", deck(frame.getAdapter()).toString());
        // Likes the top card, "Lucía", which must produce exactly one insert_like_oui_non.php
        // request.
        main.likeBtn(null);
        waitFor(() -> backend.requests("insert_like_oui_non.php").size() == 1);
        // One card left: the next start refills the deck.
        SwipeFlingAdapterView next = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.frame);
        waitFor(() -> next.getAdapter().getCount() > 1);
        // The new deck comes from a fresh request, so it shows whether the backend now leaves out
        // the liked profile while keeping the one not swiped.
        assertFalse(deck(next.getAdapter()).contains("Lucía"));
        assertTrue(deck(next.getAdapter()).contains("Elena"));
    }

    @Test
    public void eachCriterionNarrowsTheCards() {
        // Each call launches a new screen with a single criterion set, so each expected list
        // isolates what that one criterion removes from the same users.
        assertEquals("[Pablo, Marc, Diego, John, Lucas, Hugo]", grid("{\"jeVeuxConnaitre\":\"H\"}").toString());
        assertEquals("[Marc, Valentina, Elena]", grid("{\"minAge\":\"40\",\"maxAge\":\"46\"}").toString());
        assertEquals("[Pablo, Lucía, Elena]", grid("{\"maxDistance\":\"400\"}").toString());
        assertEquals("[Pablo, Marc, Camille, Valentina, John, Sofía, Elena, Hugo]",
                grid("{\"seulmentProfilsAvecPhotos\":true}").toString());
        assertEquals("[Lucía, Diego, John, Sofía, Hugo, Martina]",
                grid("{\"seulmentProfilsSansEnfants\":true}").toString());
    }
}
