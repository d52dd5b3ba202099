/*
 * Styles a BottomNavigationViewEx that is used as a top bar and wires its items to start
 * activities. setupTopNavigationView only changes how the bar looks, and enableNavigation only
 * adds the selection listener, so a screen needs both to get a styled bar that navigates.
 */
package com.dranolio.seriousRelationship.Utils;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Main.MainActivity;
import com.dranolio.seriousRelationship.Matched.BuscarActivity;
import com.dranolio.seriousRelationship.Profile.FiltroBuscarActivity;
import com.dranolio.seriousRelationship.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

/**
 * The top bar shared by the deck and search screens: 0 account, 1 deck, 2 search filter, 3 people.
 */
public class TopNavigationViewHelper {

    public static void setupTopNavigationView(BottomNavigationViewEx tv) {
        // Items show icons only, and the selected item does not shift sideways.
        tv.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        tv.setItemHorizontalTranslationEnabled(false);
    }

    public static void enableNavigation(final Context context, BottomNavigationViewEx view) {
        view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each known id starts its screen on the given context, and an unknown id does
                // nothing. The account item opens Login.
                switch (item.getItemId()) {
                    case R.id.ic_account:
                        context.startActivity(new Intent(context, Login.class));
                        break;
                    case R.id.ic_deck:
                        context.startActivity(new Intent(context, MainActivity.class));
                        break;
                    case R.id.ic_filter:
                        context.startActivity(new Intent(context, FiltroBuscarActivity.class));
                        break;
                    case R.id.ic_people:
                        context.startActivity(new Intent(context, BuscarActivity.class));
                        break;
                }
                // Returning false tells the view not to mark the tapped item as selected, so the
                // highlight does not move to the tapped item.
                return false;
            }
        });
    }
}
