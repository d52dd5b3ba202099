/*
 * Robolectric tests of MainActivity's swipe deck screen. Before start builds the activity, the
 * helpers seed its shared preferences with Gson JSON (cached profile, search criteria, cards) and
 * with timestamps. Afterwards they read the started intents, the deck adapter, the saved cards and
 * the requests the backend recorded. The tests cover when Login opens, ad-settings caching and
 * banners, deck fetching and its age limit, voting by swipe and by button, the chat button,
 * profile and token sync, match notifications and the top bar.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.dranolio.seriousRelationship.Chat.ChatActivity;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Main.*;
import com.dranolio.seriousRelationship.Matched.BuscarActivity;
import com.dranolio.seriousRelationship.Profile.FiltroBuscarActivity;
import com.dranolio.seriousRelationship.Utils.*;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
    /**
     * One hour in milliseconds. Tests age cached timestamps in multiples of it: 25 * H is past the
     * 24 hour ad-settings limit and 7 * H is past the 6 hour deck limit.
     */
    static final long H = 3600000;
    final Gson gson = new Gson();

    SharedPreferences prefs(String name) { return context.getSharedPreferences(name, 0); }
    /**
     * Stores value as a Gson JSON string under key in MySharedPref, which is how tests hand the
     * activity a cached profile, criteria or card list. commit writes synchronously, so the next
     * start sees the value.
     */
    void put(String key, Object value) { prefs("MySharedPref").edit().putString(key, gson.toJson(value)).commit(); }
    /**
     * Records the last deck fetch as ago milliseconds before now. stamp(0) makes the stored cards
     * count as fresh, so start shows them without fetching, while 7 * H makes them stale.
     */
    void stamp(long ago) { prefs("MySharedPref").edit().putLong("getListUserFotos", System.currentTimeMillis() - ago).commit(); }
    MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    static ViewGroup ads(MainActivity a) { return a.findViewById(R.id.adView1); }
    static Adapter deck(MainActivity a) { return ((SwipeFlingAdapterView) a.findViewById(R.id.frame)).getAdapter(); }
    /**
     * The adapter's item 0 is the card currently on top of the deck.
     */
    static Cartas top(MainActivity a) { return (Cartas) deck(a).getItem(0); }
    /**
     * Counts the requests the backend has recorded for that endpoint so far; req returns the form
     * fields of the i-th one.
     */
    int n(String php) { return backend.requests(php).size(); }
    Map<String, String> req(String php, int i) { return backend.requests(php).get(i); }
    /**
     * Waits until the i-th vote (counting from 0) has been recorded, since it may arrive after the
     * UI action returns. It then checks that vote's like_oui_non value and the voted user's uid.
     */
    void vote(int i, String like, String uid) {
        waitFor(() -> n("insert_like_oui_non.php") > i);
        assertEquals(like, req("insert_like_oui_non.php", i).get("like_oui_non"));
        assertEquals(uid, req("insert_like_oui_non.php", i).get("userId"));
    }
    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one start. drain
     * empties the queue so that later checks see only new starts, and nextName gives null when
     * nothing is waiting.
     */
    static Intent next(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }
    static String nextName(MainActivity a) { Intent i = next(a); return i == null ? null : i.getComponent().getClassName(); }
    static void drain(MainActivity a) { while (next(a) != null) { } }
    // the three buttons under the deck (no ids): 0 dislike, 1 message, 2 like; their android:onClick runs
    static void tap(MainActivity a, int i) {
        ((ViewGroup) ((ViewGroup) ads(a).getParent()).getChildAt(3)).getChildAt(i).performClick();
    }
    /**
     * Builds a card whose name equals its uid and whose photo URL is built from the uid, so the
     * like-button test can predict the imageUrl extra.
     */
    static Cartas card(String uid, String id, String sex) {
        Cartas c = new Cartas();
        c.setuI(uid); c.setIdBd(id); c.setSex(sex); c.setName(uid); c.setpIU("https://img.example/" + uid + "/1.jpg");
        return c;
    }
    /**
     * Reads back the card list the activity persisted under rowItems, to check that removals are
     * saved.
     */
    Cartas[] saved() { return gson.fromJson(prefs("MySharedPref").getString("rowItems", ""), Cartas[].class); }
    UsuarioServidor savedProfile() {
        return gson.fromJson(prefs("MySharedPref").getString("usuarioServidor_seriousRelationship", ""), UsuarioServidor.class);
    }
    /**
     * Caches a profile with the lower-case pays code "es". The first test expects "ES" in the
     * fetch, so the activity upper-cases it.
     */
    void me(String uid, String id) {
        UsuarioServidor u = new UsuarioServidor();
        u.setUser_id(uid); u.setIdBd(id); u.setPaysCode("es");
        put("usuarioServidor_seriousRelationship", u);
    }

    @Test
    public void startOpensLoginUnlessPlayAndSignedInAndLoadsCachedState() throws Exception {
        me("pablo", "2");
        CriteriosBuscar c = new CriteriosBuscar();
        c.setJeVeuxConnaitre("F");
        c.setMaxAge("30");
        put("criteriosBuscar", c);
        put("rowItems", Arrays.asList(card("elena", "11", "F")));
        final MainActivity a = start();
        // Nobody is signed in, so the launch opens Login.
        assertEquals(Login.class.getName(), nextName(a));
        // the launch starts Login more than once: each start reuses the Login on top
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                context.getPackageManager().getActivityInfo(new ComponentName(context, Login.class), 0).launchMode);
        // one cached card (< 2): kept on top, refilled with the cached profile and criteria
        waitFor(() -> deck(a).getCount() > 1);
        assertEquals("elena", top(a).getuI());
        // The refill fetch sends the cached profile's uid and upper-cased country together with
        // the cached criteria.
        Map<String, String> r = req("getListUserFotos.php", 0);
        assertEquals("pablo", r.get("User_idUsuarioServidor"));
        assertEquals("ES", r.get("paysCodeUsuarioServidor"));
        assertEquals("F", r.get("jeVeuxConnaitre"));
        assertEquals("30", r.get("maxAge"));

        // Signing in alone still opens Login. Only when playInstall is also set does start open
        // nothing.
        drain(a);
        signIn("pablo");
        MainActivity b = start();
        assertEquals(Login.class.getName(), nextName(b));
        drain(b);
        playInstall();
        assertNull(nextName(start()));
    }

    @Test
    public void adSettingsFetchedOncePer24hAndBannerOnlyForPlayInstalls() {
        final SharedPreferences p = prefs("MySharedPrefAdmobAdsFacebook");
        String[] nets = {"facebook", "admob", "ironSource"};
        Class<?>[] banners = {com.facebook.ads.AdView.class, com.google.android.gms.ads.AdView.class,
                com.ironsource.mediationsdk.IronSourceBannerLayout.class};
        // The first start fetches the ad settings and stores the network name, which is facebook
        // in the backend's row.
        MainActivity a = start();
        waitFor(() -> "facebook".equals(p.getString("admobOuFacebook", "")));
        // Without a Play install, no stored network name produces a banner.
        for (String net : nets) {
            p.edit().putString("admobOuFacebook", net).commit();
            assertEquals(0, ads(start()).getChildCount());
        }
        drain(a);
        playInstall();
        assertEquals(Login.class.getName(), nextName(start())); // Play install, signed out
        // After playInstall, each stored name gives one banner of its SDK's class. The banners are
        // built from the stored settings: the backend still saw only the first fetch.
        for (int k = 0; k < 3; k++) {
            p.edit().putString("admobOuFacebook", nets[k]).commit();
            ViewGroup ads = ads(start());
            assertEquals(1, ads.getChildCount());
            assertTrue(banners[k].isInstance(ads.getChildAt(0)));
        }
        assertEquals(1, n("AdmobAdsFacebook.php"));

        // Backdating the fetch time by 25 hours passes the 24 hour limit. This start therefore
        // fetches again, and the backend's facebook replaces the ironSource left by the loop.
        p.edit().putLong("millis24H", System.currentTimeMillis() - 25 * H).commit();
        final ViewGroup fresh = ads(start());
        waitFor(() -> fresh.getChildCount() == 1);
        assertTrue(fresh.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(2, n("AdmobAdsFacebook.php"));
        assertEquals("facebook", p.getString("admobOuFacebook", ""));
    }

    @Test
    public void deckFetchedWithCriteriaAndReplacedWhenOlderThan6h() {
        CriteriosBuscar c = new CriteriosBuscar();
        c.setJeVeuxConnaitre("H");
        put("criteriosBuscar", c);
        final MainActivity a = start();
        // The first start fetches with criteria H. The view shown carries the top card's name, and
        // every card has sex H.
        waitFor(() -> deck(a).getCount() > 1);
        idle();
        View shown = ((SwipeFlingAdapterView) a.findViewById(R.id.frame)).getSelectedView();
        assertEquals(top(a).getName(), ((TextView) shown.findViewById(R.id.name)).getText().toString());
        int count = deck(a).getCount();
        for (int i = 0; i < count; i++) assertEquals("H", ((Cartas) deck(a).getItem(i)).getSex());

        // kept starts with an hour-old stamp, before the criteria change, so it shows the stored
        // deck with its first count.
        stamp(H);
        MainActivity kept = start();
        c.setJeVeuxConnaitre("F");
        put("criteriosBuscar", c);
        // Seven hours exceed the 6 hour limit, so b refetches with F. The total of two fetches
        // proves kept did not fetch, and the stamp is renewed to now.
        stamp(7 * H);
        final MainActivity b = start();
        waitFor(() -> "F".equals(top(b).getSex()));
        for (int i = 0; i < deck(b).getCount(); i++) assertEquals("F", ((Cartas) deck(b).getItem(i)).getSex());
        assertEquals(count, deck(kept).getCount());
        assertEquals(2, n("getListUserFotos.php"));
        assertTrue(prefs("MySharedPref").getLong("getListUserFotos", 0) > System.currentTimeMillis() - H);
    }

    @Test
    public void swipeLeftAndRightVoteRemoveSaveAndRefill() {
        me("pablo", "2");
        put("rowItems", Arrays.asList(card("ana", "1", "F"), card("lucia", "3", "F")));
        // The fresh stamp makes start show the two stored cards without a fetch.
        stamp(0);
        final MainActivity a = start();
        SwipeFlingAdapterView frame = a.findViewById(R.id.frame);
        idle();
        frame.getTopCardListener().selectLeft();
        // Advances the main looper one second so the swipe's queued work runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The left swipe dislikes ana and drops her from both the deck and the saved list. That
        // leaves one card, which triggers the only fetch, to refill the deck.
        assertEquals("lucia", top(a).getuI());
        assertEquals("lucia", saved()[0].getuI());
        vote(0, "dislike", "ana");
        assertEquals("pablo", req("insert_like_oui_non.php", 0).get("currentUID"));
        waitFor(() -> deck(a).getCount() > 1);
        assertEquals(1, n("getListUserFotos.php"));

        // The right swipe likes lucia and removes exactly one card from both the deck and the
        // saved list.
        int left = deck(a).getCount();
        frame.getTopCardListener().selectRight();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        vote(1, "like", "lucia");
        assertEquals(left - 1, deck(a).getCount());
        assertEquals(left - 1, saved().length);
    }

    @Test
    public void likeAndDislikeButtonsVoteRemoveCardAndShowIt() {
        put("rowItems", Arrays.asList(card("ana", "1", "F"), card("pablo", "2", "H")));
        stamp(0);
        MainActivity a = start();
        drain(a);
        // The like button opens BtnGustarActivity with the top card's photo and sex. It then
        // removes the card, saves the rest and posts a like.
        tap(a, 2);
        Intent i = next(a);
        assertEquals(BtnGustarActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://img.example/ana/1.jpg", i.getStringExtra("imageUrl"));
        assertEquals("F", i.getStringExtra("sexe"));
        assertEquals("pablo", top(a).getuI());
        assertEquals("pablo", saved()[0].getuI());
        vote(0, "like", "ana");
        // The dislike button does the same for pablo through BtnDegustarActivity, leaving the deck
        // empty.
        tap(a, 0);
        i = next(a);
        assertEquals(BtnDegustarActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("H", i.getStringExtra("sexe"));
        assertEquals(0, deck(a).getCount());
        vote(1, "dislike", "pablo");
        // empty deck: the three buttons do nothing
        tap(a, 0); tap(a, 1); tap(a, 2);
        assertNull(next(a));
    }

    @Test
    public void messageButtonOpensChatWithTopCard() {
        put("rowItems", Arrays.asList(card("ana", "1", "F"), card("pablo", "2", "H")));
        stamp(0);
        MainActivity a = start();
        drain(a);
        // The message button opens the chat with the top card as a serialized extra and leaves the
        // deck unchanged.
        tap(a, 1);
        Intent i = next(a);
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("ana", ((Cartas) i.getSerializableExtra("classUser")).getuI());
        assertEquals(2, deck(a).getCount());
    }

    @Test
    public void signedInStartFetchesNewProfileAndSavesChangedToken() {
        signIn("ana");
        // Signed in as ana, start fetches her profile by uid and posts the current FCM token. The
        // saved profile gets the backend's idBd and country along with this token.
        start();
        final String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor(() -> savedProfile() != null && "ana".equals(savedProfile().getUser_id()) && token.equals(savedProfile().getUser_token()));
        assertEquals("1", savedProfile().getIdBd());
        assertEquals("ES", savedProfile().getPaysCode());
        assertEquals("ana", req("getUserById.php", 0).get("user_id"));
        assertEquals("ana", req("insert_token_fcm.php", 0).get("user_id"));
        assertEquals(token, req("insert_token_fcm.php", 0).get("token"));

        // A repeat start as ana posts nothing new. Switching to pablo fetches his profile (two
        // fetches in all) but makes no second token post, and his saved profile still holds the
        // same token.
        start();
        signIn("pablo");
        start();
        waitFor(() -> "pablo".equals(savedProfile().getUser_id()));
        assertEquals("2", savedProfile().getIdBd());
        assertEquals(token, savedProfile().getUser_token());
        assertEquals(2, n("getUserById.php"));
        assertEquals(1, n("insert_token_fcm.php"));
    }

    @Test
    public void sendNotificationPostsOneMatchNotification() {
        MainActivity a = start();
        // Two calls still leave exactly one posted notification, titled with the app name and
        // carrying the match text.
        a.sendNotification();
        a.sendNotification();
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(context.getString(R.string.app_name), all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.match_notification), all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void topBarItemsOpenTheirScreens() {
        MainActivity a = start();
        drain(a);
        // Items and screens pair up by index; the deck item reopens MainActivity itself.
        int[] items = {R.id.ic_account, R.id.ic_deck, R.id.ic_filter, R.id.ic_people};
        Class<?>[] screens = {Login.class, MainActivity.class, FiltroBuscarActivity.class, BuscarActivity.class};
        for (int i = 0; i < items.length; i++) {
            a.findViewById(R.id.topNavViewBar).findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), nextName(a));
        }
    }
}
