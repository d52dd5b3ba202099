/*
 * Main swipe screen of the dating app: it shows a deck of candidate profile cards, lets the user
 * like or dislike them by swiping or with buttons, and reports each choice to the backend. The
 * card deck, the signed-in user's profile and the search criteria are cached as JSON in shared
 * preferences, so the screen opens with the last state and only goes to the network to refill or
 * refresh the deck. Ad settings live in a second preference file and are refreshed at most once a
 * day. They pick one banner network, AdMob, Facebook Audience Network or IronSource, which is then
 * added to a shared container. Firebase Auth gates the screen: a listener attached in onStart and
 * removed in onStop sends signed-out users to Login and keeps the FCM token and server profile in
 * sync.
 */
package com.dranolio.seriousRelationship.Main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.dranolio.seriousRelationship.Chat.ChatActivity;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.dranolio.seriousRelationship.Utils.CriteriosBuscar;
import com.dranolio.seriousRelationship.Utils.TopNavigationViewHelper;
import com.dranolio.seriousRelationship.Utils.UsuarioServidor;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the second bottom-navigation tab. Most work starts in onCreate and onStart, and
 * network replies come back later through AndroidNetworking listeners that change the fields
 * below.
 */
public class MainActivity extends FragmentActivity{
    private static final String TAG = "MainActivity";
    /**
     * Index into the bottom navigation menu. The value 1 selects the second item, which
     * setupTopNavigationView marks as active.
     */
    private static final int ACTIVITY_NUM = 1;

    /**
     * Set when the instance is created, so it always refers to this activity. It is used wherever
     * a Context is needed for intents, resources and the package manager.
     */
    private Context mContext = MainActivity.this;
    private NotificationHelper mNotificationHelper;

    /**
     * Kept as a field because the form's own onConsentFormLoaded callback needs a reference to
     * call show on it.
     */
    private ConsentForm form;

    /**
     * Holds the user's cached data under "usuarioServidor_seriousRelationship", "criteriosBuscar",
     * "rowItems" and the "getListUserFotos" timestamp.
     */
    private SharedPreferences mPrefs;
    private Gson gson;
    /**
     * Separate preference file for the ad configuration and its "millis24H" fetch timestamp.
     */
    private SharedPreferences mPrefs2;

    /**
     * The card deck. The same list instance is wrapped by arrayAdapter, changed by the swipe
     * listener, the buttons and network replies, and saved after each change. Index 0 is the card
     * on top.
     */
    private List<Cartas> rowItems;
    private FotoAdapter arrayAdapter;

    /**
     * Signed-in user's server profile. Its ids, country and coordinates are sent with every card
     * and like request.
     */
    private UsuarioServidor usuarioServidor;
    /**
     * Search filters read from preferences. Each getter becomes one body parameter of the card
     * request.
     */
    private CriteriosBuscar criteriosBuscar;

    private DatabaseReference dbRef;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Facebook banner, created only by inisializeFacebook. It stays null otherwise, so onDestroy
     * checks for null before destroying it.
     */
    private com.facebook.ads.AdView mAdView2;
    /**
     * AdMob banner, created only by inisializeAdmob. The resume, pause and destroy calls in the
     * lifecycle methods skip it while it is null.
     */
    private AdView mAdView;
    /**
     * Banner container, looked up only by the ad init methods. It stays null when no ad network
     * was set up, so getPotentialMatch checks for null before toggling its visibility.
     */
    private LinearLayout container;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Verificar appDownloadedFrom PlayStore ou pas.
        String appDownloadedFrom = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        // Installs whose installer package is not the Play Store get the Login screen started on
        // top. This activity is not finished, so the rest of onCreate still runs.
        if (!"com.android.vending".equals(appDownloadedFrom)) {
            startActivity(new Intent(mContext, Login.class));
        }

        // The installer check above runs before super.onCreate. Only super.onCreate and
        // setContentView need to come before any findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //------------------admob & facebook--------------------
        mPrefs2 = getSharedPreferences("MySharedPrefAdmobAdsFacebook", MODE_PRIVATE);
        // Defaults to 0 when no fetch was ever saved. Then now - 0 is far above 86400000 (24 h in
        // ms), so the cache test fails and the settings are fetched.
        long millis24H = mPrefs2.getLong("millis24H", 0);
        long now = System.currentTimeMillis();
        String admobAppId = mPrefs2.getString("admobAppId", "");
        String admobPublisherIds = mPrefs2.getString("admobPublisherIds", "");
        String admobBanner = mPrefs2.getString("admobBanner", "");
        String facebookBanner = mPrefs2.getString("facebookBanner", "");
        String admobOuFacebook = mPrefs2.getString("admobOuFacebook", "");
        // Unlike the other keys, this one has a non-empty default. So the ironSource checks pass
        // even when no key was ever stored, and nothing here writes this key.
        String appKeyIronSource = mPrefs2.getString("appKeyIronSource", "YOUR_IRONSOURCE_APP_KEY");

        // Cached ad settings are used for 24H, as long as the chosen network has its ids.
        if (((now - millis24H) <= 86400000) && !"".equals(admobOuFacebook)
                && (!"admob".equals(admobOuFacebook) || (!"".equals(admobAppId) && !"".equals(admobPublisherIds) && !"".equals(admobBanner)))
                && (!"facebook".equals(admobOuFacebook) || !"".equals(facebookBanner))
                && (!"ironSource".equals(admobOuFacebook) || !"".equals(appKeyIronSource))) {
            // The branches are tested in the order admob, facebook, ironSource. Exactly one
            // network is set up, and none if the stored choice matches no branch.
            if ("admob".equals(admobOuFacebook) && !"".equals(admobAppId) && !"".equals(admobPublisherIds) && !"".equals(admobBanner)) {
                inisializeAdmob(admobAppId, admobPublisherIds, admobBanner);
            } else if ("facebook".equals(admobOuFacebook) && !"".equals(facebookBanner)){
                inisializeFacebook(facebookBanner);
            } else if ("ironSource".equals(admobOuFacebook) && !"".equals(appKeyIronSource)) {
                    inisializeIronSource(appKeyIronSource);
            }
        } else {
            // Cache expired, or the stored settings are incomplete for the chosen network: the
            // settings are fetched from the backend instead. No banner is shown until the reply
            // arrives.
            AndroidNetworking.initialize(getApplicationContext());
            AndroidNetworking.post("https://backend.example/seriousRelationship/AdmobAdsFacebook.php")
                    .addBodyParameter("userIdBd", "")
                    .setTag("test")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String admobAppIdFinal;
                            String admobPublisherIdsFinal;
                            String admobOuFacebookFinal;
                            String admobBannerFinal;
                            String facebookBannerFinal;
                            SharedPreferences.Editor editor;
                            try {
                                // Only the first object of the "AdmobAdsFacebook" array is read.
                                // An empty or missing array throws JSONException, which lands in
                                // the catch below.
                                JSONObject obj = response.getJSONArray("AdmobAdsFacebook").getJSONObject(0);

                                editor = mPrefs2.edit();
                                // Stores the time captured when onCreate ran, not the time of the
                                // reply. The 24-hour window counts from the launch that asked for
                                // the settings.
                                editor.putLong("millis24H", now);

                                admobAppIdFinal = obj.getString("admobAppId");
                                admobPublisherIdsFinal = obj.getString("admobPublisherIds");
                                admobOuFacebookFinal = obj.getString("admobOuFacebook");
                                admobBannerFinal = obj.getString("admobBanner");
                                facebookBannerFinal = obj.getString("facebookBanner");

                                editor.putString("admobOuFacebook", admobOuFacebookFinal);
                                editor.putString("admobAppId", admobAppIdFinal);
                                editor.putString("admobPublisherIds", admobPublisherIdsFinal);
                                editor.putString("codeInterstitialAdFacebook", obj.getString("codeInterstitialAdFacebook"));
                                editor.putInt("margenMillisSegundFacebook", Integer.parseInt(obj.getString("margenMillisSegundFacebook")));
                                editor.putString("admobBanner", obj.getString("admobBanner"));
                                editor.putString("admobLargeBanner", obj.getString("admobLargeBanner"));
                                editor.putString("facebookBanner", obj.getString("facebookBanner"));
                                editor.putString("facebookLargeBanner", obj.getString("facebookLargeBanner"));
                                // Every getString call runs before this commit. If any key is
                                // missing, the JSONException skips the commit, the timestamp stays
                                // old, and the next launch fetches again.
                                editor.commit();

                                if ("admob".equals(admobOuFacebookFinal) && !"".equals(admobAppIdFinal) && !"".equals(admobPublisherIdsFinal) && !"".equals(admobBannerFinal)) {
                                    inisializeAdmob(admobAppIdFinal, admobPublisherIdsFinal, admobBannerFinal);
                                } else if ("facebook".equals(admobOuFacebookFinal) && !"".equals(facebookBannerFinal)){
                                    inisializeFacebook(facebookBannerFinal);
                                } else if ("ironSource".equals(admobOuFacebookFinal) && !"".equals(appKeyIronSource)) {
                                    inisializeIronSource(appKeyIronSource);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(ANError error) {
                        }
                    });

        }
        //------------------APP--------------------
        dbRef = FirebaseDatabase.getInstance().getReference();
        mPrefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        gson = new Gson();
        String json = mPrefs.getString("usuarioServidor_seriousRelationship", "");
        // Gson returns null for the empty default string, so first runs fall back to an empty
        // UsuarioServidor and never keep a null.
        usuarioServidor = gson.fromJson(json, UsuarioServidor.class);
        if (usuarioServidor == null) {
            usuarioServidor = new UsuarioServidor();
        }
        json = mPrefs.getString("criteriosBuscar", "");
        criteriosBuscar = gson.fromJson(json, CriteriosBuscar.class);
        if (criteriosBuscar == null) {
            criteriosBuscar = new CriteriosBuscar();
        }

        // Built once and used by sendNotification to post on its first channel.
        mNotificationHelper = new NotificationHelper(this);

        // This only builds the auth listener. It is attached in onStart, so no auth callback fires
        // during onCreate.
        setupFirebaseAuth();
        // Needs setContentView to have run, because it looks up the navigation bar view.
        setupTopNavigationView();

        json = mPrefs.getString("rowItems", "");
        // A TypeToken is needed so Gson rebuilds a List of Cartas. A plain List.class would give
        // generic maps instead of Cartas objects.
        Type type = new TypeToken<List<Cartas>>(){}.getType();
        rowItems = gson.fromJson(json, type);
        if (rowItems == null) {
            rowItems = new ArrayList<>();
        }
        // With fewer than 2 cards left, new cards are fetched and appended. Otherwise a deck last
        // replaced over six hours ago, or never, is replaced.
        if (rowItems.size() < 2) {
            // Empty index means append mode: the reply's cards are added after whatever is left in
            // the deck.
            getPotentialMatch("");
        } else {
            long now2 = System.currentTimeMillis();
            long getListUserFotos = mPrefs.getLong("getListUserFotos", 0);
            if ((now2 - getListUserFotos) > 21600000) { // 6H = 21600000 millis
                // "F" makes the reply replace the deck, but only when it holds at least one card,
                // so an empty reply keeps the old cards.
                getPotentialMatch("F");
                // The timestamp is written when the request is sent, not when it succeeds. A
                // failed refresh therefore waits another six hours before the next replace.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putLong("getListUserFotos", now2);
                editor.commit();
            }
        }
        // The adapter wraps the rowItems list itself, so the later add, clear and remove calls
        // show up once notifyDataSetChanged is called.
        arrayAdapter = new FotoAdapter(this, R.layout.item, rowItems);
        updateSwipeCard();

        // AppLovin is started with MAX mediation on every launch, whatever ad network was chosen
        // above. inisializeAdmob starts it again for Play Store installs.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            }
        } );
    }
    /**
     * Binds the deck adapter to the swipe view and wires the fling callbacks. The library calls
     * removeFirstObjectInAdapter for the flung card, then the left or right exit callback with
     * that card.
     */
    private void updateSwipeCard() {
        final SwipeFlingAdapterView flingContainer = findViewById(R.id.frame);
        flingContainer.setAdapter(arrayAdapter);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                Log.d("LIST", "removed object!");
                // Assumes the flung card is the top one at index 0. The removal is saved right
                // away, so a restart does not show the card again.
                rowItems.remove(0);
                saveSharedPreferencesRowItems(rowItems);
                arrayAdapter.notifyDataSetChanged();
            }
            @Override
            public void onLeftCardExit(Object dataObject) {
                Cartas obj = (Cartas) dataObject;
                // Only a left swipe reports "dislike". The refill check runs after the removal, so
                // with 2 cards, one swipe leaves 1 and starts an append fetch.
                likeServeur("dislike", obj);
                if (rowItems.size() < 2) {
                    getPotentialMatch("");
                }
            }
            @Override
            public void onRightCardExit(Object dataObject) {
                Cartas obj = (Cartas) dataObject;
                likeServeur("like", obj);
                if (rowItems.size() < 2) {
                    getPotentialMatch("");
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                View view = flingContainer.getSelectedView();
                if(view != null) {
                    // The scroll value runs from -1 to 1. For example, -0.4 shows the right
                    // indicator at alpha 0.4 and hides the left one, and 0.7 does the reverse; 0
                    // hides both.
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                }
            }
        });
    }
    /**
     * Gets the device's FCM token and uploads it only when it differs from the cached one, so most
     * launches send no request.
     */
    public void guardarToken (final String userUid) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String deviceToken = instanceIdResult.getToken();
                if (!usuarioServidor.getUser_token().equals(deviceToken)) {
                    AndroidNetworking.initialize(getApplicationContext());
                    AndroidNetworking.post("https://backend.example/seriousRelationship/insert_token_fcm.php")
                            .addBodyParameter("user_id", userUid)
                            .addBodyParameter("token", deviceToken)
                            .setTag("test")
                            .setPriority(Priority.LOW)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    String userToken;
                                    try {
                                        JSONObject obj = response.getJSONArray("userToken").getJSONObject(0);
                                        userToken = obj.getString("user_token");
                                        // The cached token is updated only when the server replies
                                        // "ok". Any other reply or error leaves the old value, so
                                        // the upload is tried again on the next onStart.
                                        if ("ok".equals(userToken)) {
                                            usuarioServidor.setUser_token(deviceToken);
                                            SharedPreferences.Editor editor = mPrefs.edit();
                                            editor.putString("usuarioServidor_seriousRelationship", gson.toJson(usuarioServidor));
                                            editor.commit();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(ANError error) {
                                }
                            });
                }
            }
        });
    }
    public void guardarUserUid (final String userUid) {
        // The full profile is fetched only when the cached user_id differs from the signed-in uid,
        // as on first sign-in or after an account switch. Otherwise the cached copy is used.
        if (!usuarioServidor.getUser_id().equals(userUid)) {
            AndroidNetworking.initialize(getApplicationContext());
            AndroidNetworking.post("https://backend.example/seriousRelationship/getUserById.php")
                    .addBodyParameter("user_id", userUid)
                    .addBodyParameter("userIdBd", "")
                    .setTag("test")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The key is read exactly as the backend spells it. Any missing
                                // field throws and skips the save, so the cached profile stays
                                // unchanged.
                                JSONObject obj = response.getJSONArray("userSrever").getJSONObject(0);

                                usuarioServidor.setIdBd(obj.getString("ID"));
                                usuarioServidor.setUser_id(obj.getString("user_id"));
                                usuarioServidor.setEmail(obj.getString("email"));
                                usuarioServidor.setUsername(obj.getString("username"));
                                usuarioServidor.setDescription(obj.getString("description"));
                                usuarioServidor.setSex(obj.getString("sex"));
                                usuarioServidor.setPreferSex(obj.getString("preferSex"));
                                usuarioServidor.setAge(obj.getString("age"));
                                usuarioServidor.setProfileImageUrl(obj.getString("profileImageUrl"));
                                usuarioServidor.setProfileImageUrl2(obj.getString("profileImageUrl2"));
                                usuarioServidor.setProfileImageUrl3(obj.getString("profileImageUrl3"));
                                usuarioServidor.setProfileImageUrl4(obj.getString("profileImageUrl4"));
                                usuarioServidor.setProfileImageUrl5(obj.getString("profileImageUrl5"));
                                usuarioServidor.setProfileImageUrl6(obj.getString("profileImageUrl6"));
                                usuarioServidor.setLatitude(obj.getString("latitude"));
                                usuarioServidor.setLongtitude(obj.getString("longtitude"));
                                usuarioServidor.setVille(obj.getString("ville"));
                                usuarioServidor.setEtat(obj.getString("etat"));
                                usuarioServidor.setTaille(obj.getString("taille"));
                                usuarioServidor.setPoids(obj.getString("poids"));
                                usuarioServidor.setOccupation(obj.getString("occupation"));
                                usuarioServidor.setNiveau(obj.getString("niveau"));
                                usuarioServidor.setEnfants(obj.getString("enfants"));
                                usuarioServidor.setFumer(obj.getString("fumer"));
                                usuarioServidor.setAlcool(obj.getString("alcool"));
                                // The country code is stored in upper case to match the
                                // upper-cased codes sent in getPotentialMatch.
                                usuarioServidor.setPaysCode(obj.getString("paysCode").toUpperCase());

                                // The whole updated profile is saved at once, so the next onStart
                                // compares against the new user_id and does not fetch again.
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("usuarioServidor_seriousRelationship", gson.toJson(usuarioServidor));
                                editor.commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                        }
                    });
        }
    }
    /**
     * Posts the match notification with the fixed id 1, so a new one replaces any earlier one
     * still shown.
     */
    public void sendNotification() {
        NotificationCompat.Builder nb  = mNotificationHelper.getChannel1Notification(mContext.getString(R.string.app_name), mContext.getString(R.string.match_notification));
        mNotificationHelper.getManager().notify(1, nb.build());
    }
    /**
     * Asks the backend for candidate cards that match the cached profile and search filters. The
     * index "F" replaces the deck and anything else appends to it. The reply updates rowItems, its
     * saved copy and the banner container.
     */
    public void getPotentialMatch(final String index) {
        AndroidNetworking.initialize(getApplicationContext());

        AndroidNetworking.post("https://backend.example/seriousRelationship/getListUserFotos.php")
                .addBodyParameter("pagination", "0")
                .addBodyParameter("User_idUsuarioServidor", usuarioServidor.getUser_id())
                .addBodyParameter("idBdUsuarioServidor", usuarioServidor.getIdBd())
                .addBodyParameter("paysCodeUsuarioServidor", usuarioServidor.getPaysCode().toUpperCase())
                .addBodyParameter("laUsuarioServidor", usuarioServidor.getLatitude())
                .addBodyParameter("loUsuarioServidor", usuarioServidor.getLongtitude())
                .addBodyParameter("jeVeuxConnaitre", criteriosBuscar.getJeVeuxConnaitre())
                .addBodyParameter("paysCode", criteriosBuscar.getPaysCode().toUpperCase())
                .addBodyParameter("maxDistance", criteriosBuscar.getMaxDistance())
                .addBodyParameter("maxAge", criteriosBuscar.getMaxAge())
                .addBodyParameter("minAge", criteriosBuscar.getMinAge())
                .addBodyParameter("maxHauteur", criteriosBuscar.getMaxHauteur())
                .addBodyParameter("minHauteur", criteriosBuscar.getMinHauteur())
                .addBodyParameter("maxPoids", criteriosBuscar.getMaxPoids())
                .addBodyParameter("minPoids", criteriosBuscar.getMinPoids())
                .addBodyParameter("seulmentProfilsAvecPhotos", String.valueOf(criteriosBuscar.isSeulmentProfilsAvecPhotos()))
                .addBodyParameter("seulmentProfilsSansEnfants", String.valueOf(criteriosBuscar.isSeulmentProfilsSansEnfants()))
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("cards");
                            if (index == "F" && jsonArray.length() > 0) {
                                rowItems.clear();
                            }
                            // Each JSON object becomes a new Cartas with the fields the card view
                            // and later like requests need. The country code is upper-cased as in
                            // the profile.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Cartas item = new Cartas();
                                item.setIdBd(jsonArray.getJSONObject(i).getString("ID"));
                                item.setuI(jsonArray.getJSONObject(i).getString("user_id"));
                                item.setName(jsonArray.getJSONObject(i).getString("username"));
                                item.setSex(jsonArray.getJSONObject(i).getString("sex"));
                                item.setpIU(jsonArray.getJSONObject(i).getString("profileImageUrl"));
                                item.setPaysCode(jsonArray.getJSONObject(i).getString("paysCode").toUpperCase());
                                item.setVille(jsonArray.getJSONObject(i).getString("ville"));
                                item.setAge(jsonArray.getJSONObject(i).getString("age"));
                                item.setDistance(jsonArray.getJSONObject(i).getString("distance"));
                                rowItems.add(item);
                            }

                            // The deck is saved before the UI update, so the saved copy matches
                            // the list even if notifyDataSetChanged fails.
                            saveSharedPreferencesRowItems(rowItems);

                            // The banner container is shown only while there are cards to show and
                            // hidden once the deck is empty. It is skipped when no ad network
                            // created it.
                            if (rowItems.size() != 0 && container != null) {
                                container.setVisibility(View.VISIBLE);
                            } else if (container != null) {
                                container.setVisibility(View.GONE);
                            }
                            arrayAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A badly formed reply leaves the list as it was, but hides the banner
                            // if that leaves no cards.
                            if (rowItems.size() == 0 && container != null) {
                                container.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A failed request keeps the current deck. It only hides the banner when
                        // there is nothing left to show.
                        if (rowItems.size() == 0 && container != null) {
                            container.setVisibility(View.GONE);
                        }
                    }
                });
    }
    /**
     * Writes the whole list as one JSON string on each call, with a synchronous commit on the
     * calling thread.
     */
    public void saveSharedPreferencesRowItems(List<Cartas> rowItems) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("rowItems", gson.toJson(rowItems));
        editor.commit();
    }
    /**
     * Button version of a left swipe. It removes and saves the head card itself, because no fling
     * callback runs for a button press, then opens BtnDegustarActivity with the card's image and
     * sex.
     */
    public void dislikeBtn(View v) {
        if (rowItems.size() != 0){
            Cartas obj = rowItems.get(0);
            likeServeur("dislike", obj);
            //Pour effacer la carte du 'view'
            rowItems.remove(0);
            saveSharedPreferencesRowItems(rowItems);
            arrayAdapter.notifyDataSetChanged();

            Intent intent = new Intent(mContext, BtnDegustarActivity.class);
            intent.putExtra("imageUrl", obj.getpIU());
            intent.putExtra("sexe", obj.getSex());
            startActivity(intent);
        }
    }
    /**
     * Opens the chat with the top card but leaves the card in the deck. Unlike the like and
     * dislike paths, it sends nothing to the server.
     */
    public void messageBtn(View v) {
        if (rowItems.size() != 0) {
            final Cartas obj = rowItems.get(0);

            Intent intent = new Intent(this, ChatActivity.class);
            // Passing Cartas as an extra compiles only because it is Serializable or Parcelable.
            // ChatActivity gets it under "classUser".
            intent.putExtra("classUser", obj);
            startActivity(intent);
        }
    }
    /**
     * Button version of a right swipe. It mirrors dislikeBtn but reports "like" and opens
     * BtnGustarActivity.
     */
    public void likeBtn(View v) {
        if (rowItems.size() != 0){
            final Cartas obj = rowItems.get(0);
            likeServeur("like", obj);
            //Pour effacer la carte du 'view'
            rowItems.remove(0);
            saveSharedPreferencesRowItems(rowItems);
            arrayAdapter.notifyDataSetChanged();

            Intent intent = new Intent(mContext, BtnGustarActivity.class);
            intent.putExtra("imageUrl", obj.getpIU());
            intent.putExtra("sexe", obj.getSex());
            startActivity(intent);
        }
    }
    /**
     * Sends one like or dislike from the current user to the card's user. Both sides are
     * identified by auth id and database id. The reply and errors are ignored, so a failed send is
     * not retried.
     */
    public void likeServeur(final String like, final Cartas obj) {
        AndroidNetworking.initialize(getApplicationContext());

        AndroidNetworking.post("https://backend.example/seriousRelationship/insert_like_oui_non.php")
                .addBodyParameter("currentUID", usuarioServidor.getUser_id())
                .addBodyParameter("currentUIDBd", usuarioServidor.getIdBd())
                .addBodyParameter("userId", obj.getuI())
                .addBodyParameter("userIdBd", obj.getIdBd())
                .addBodyParameter("like_oui_non", like)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }
    //-------------------------- Bottom Navigation Bar ------------------------
    private void setupTopNavigationView() {
        Log.d(TAG, "setupTopNavigationView: setting up TopNavigationView");
        // The helper styles the bar and wires its navigation. Then ACTIVITY_NUM selects this
        // screen's item and sets the active icon, so the bar shows where the user is.
        BottomNavigationViewEx bottomNavigationViewEx = findViewById(R.id.topNavViewBar);
        TopNavigationViewHelper.setupTopNavigationView(bottomNavigationViewEx);
        TopNavigationViewHelper.enableNavigation(mContext, bottomNavigationViewEx);
        Menu menu = bottomNavigationViewEx.getMenu();
        MenuItem menuItem = menu.getItem(ACTIVITY_NUM);
        menuItem.setIcon(R.drawable.ic_nav_zapping_active);
        menuItem.setChecked(true);
    }
    //----------------------- Firebase ---------------------
    private void checkCurrentUser(FirebaseUser user){
        // Starts Login when no user is signed in. It is called from onStart and from the auth
        // listener, so one sign-out can start Login twice.
        Log.d(TAG, "checkCurrentUser: checking if user is logged in");

        if (user == null) {
            Intent intent = new Intent(mContext, Login.class);
            startActivity(intent);
        }
    }

    //------------------------- Consentement ---------------------------------------
    private void displayConsentForm() {
        // If the policy string is not a valid URL, privacyUrl stays null and that null is passed
        // to the form builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(mContext.getString(R.string.privacy_policy_tml));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers personalized, non-personalized and ad-free choices. Building it does not
        // show it: load() fetches it, and onConsentFormLoaded then calls show().
        form = new ConsentForm.Builder(MainActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        form.show();
                    }
                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // Loading is asynchronous. The form appears only when loading succeeds, and errors are
        // only reported to the empty callback.
        form.load();
    }
    //--------------------------------------- FIREBASE-------------------------------------------------------------
    /*
       1. Setup de l'auth object.
    */
    private void setupFirebaseAuth() {
        Log.d(TAG, "setupFirebaseAuth: check user");
        // setupFirebaseAuth must run before onStart, because onStart uses mAuth and mAuthListener.
        mAuth = FirebaseAuth.getInstance();
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // Firebase also calls this once right after the listener is added, so onStart's
                // direct check and this callback both run on each start.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                checkCurrentUser(user);

                if (user != null) {
                    Log.d(TAG, "onAuthStateChanged: signed_in:" + user.getUid());
                } else {
                    Log.d(TAG, "onAuthStateChanged: signed_out");
                }
            }
        };
    }
    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so the listener is active only while the activity is
        // visible.
        mAuth.addAuthStateListener(mAuthListener);
        checkCurrentUser(mAuth.getCurrentUser());
        if (mAuth.getCurrentUser()!= null) {
            String userUid = mAuth.getCurrentUser().getUid();
            if (userUid != null) {
                // Rereads the cached profile so guardarToken and guardarUserUid compare against
                // the last committed copy. For example, after a profile fetch the next onStart
                // sees the new user_id.
                mPrefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
                gson = new Gson();
                String json = mPrefs.getString("usuarioServidor_seriousRelationship", "");
                usuarioServidor = gson.fromJson(json, UsuarioServidor.class);
                if (usuarioServidor == null) {
                    usuarioServidor = new UsuarioServidor();
                }
                // Both requests run at the same time and both may save usuarioServidor. Each saves
                // the whole shared object, including whatever the other has set by then.
                guardarToken(userUid);
                guardarUserUid(userUid);
            }
        }
    }
    //--------------------- onStop precisa estar dentro da class e nao no overrid do FirebaseAuth.AuthStateListener mAuthListener---------------
    @Override
    public void onStop() {
        super.onStop();
        // mAuthListener is set in onCreate, so here it is non-null whenever onStart has added it.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the AdMob banner is resumed and paused. The Facebook and IronSource banners are not
        // touched by these lifecycle methods.
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }
    @Override
    protected void onDestroy() {
        // Both banners that may exist are destroyed before super.onDestroy.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mAdView2 != null) {
            mAdView2.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back press is disabled on this screen.
    }
    /*
     *************************************************************************************************************************************************************************************************
     *************************************************************************************************************************************************************************************************
     ***********************************************************                 ***********************************************************************************************************************
     *********************************************************** admob & facebook ***********************************************************************************************************************
     *********************************************************                      ***********************************************************************************************************************
     *************************************************************************************************************************************************************************************************
     *************************************************************************************************************************************************************************************************
     */

    public void inisializeAdmob(final String admobAppIdToInisialize, final String admobPublisherIdsToInisialize, final String admobBannerToInisialize) {
        // Initialisation des ads.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Starts the Mobile Ads SDK, then asks for an update of the consent status for the given
        // publisher id. If the status is UNKNOWN, the consent form is shown.
        ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
        String[] publisherIds = {admobPublisherIdsToInisialize};
        // The update is asynchronous. getConsentStatus below reads the status already stored on
        // the device, not the result of this request.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    displayConsentForm();
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
        Bundle extras = new Bundle();
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
        }
        // Verifier s'il viens de playStore.
        String appDownloadedFrom = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        // AdMob banners are created only for Play Store installs. Other installs get no banner and
        // container stays null.
        if ("com.android.vending".equals(appDownloadedFrom)) {
            mAdView = new AdView(MainActivity.this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(admobBannerToInisialize);
            container = findViewById(R.id.adView1);
            // Added after the container's existing children.
            container.addView(mAdView,container.getChildCount());
            adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
            //------------------------AppLovin----------------------
            AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
            AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                }
            } );
        }
    }

    /**
     * Starts Facebook Audience Network and adds a 50dp banner for the given placement to the
     * shared container. It does this only for Play Store installs, like inisializeAdmob.
     */
    public void inisializeFacebook(final String facebookBannerIdToInisialize) {
        // Verifier s'il viens de playStore.
        String appDownloadedFrom = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        if ("com.android.vending".equals(appDownloadedFrom)) {
            AudienceNetworkAds.initialize(mContext);
            mAdView2 = new com.facebook.ads.AdView(mContext, facebookBannerIdToInisialize, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            container = findViewById(R.id.adView1);
            container.addView(mAdView2,container.getChildCount());
            // mAdView2 is not resumed or paused in this activity. It is only destroyed in
            // onDestroy.
            mAdView2.loadAd();
        }
    }

    //------------------------IronSource----------------------

    public void inisializeIronSource(String ironSourceAdIdToInisialize) {
        // Verifier s'il viens de playStore.
        String appDownloadedFrom = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        // Starts IronSource with the app key and inserts a SMART banner at index 0 of the
        // container, full width and content height. Only Play Store installs get this.
        if ("com.android.vending".equals(appDownloadedFrom)) {
            IronSource.init(MainActivity.this, ironSourceAdIdToInisialize);

            container = findViewById(R.id.adView1);
            IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.SMART);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Index 0 puts the banner before any child the container already has, unlike the AdMob
            // and Facebook banners, which are appended.
            container.addView(banner, 0, layoutParams);
            ironSourceRewardedVideo();
        }
    }
    /**
     * Registers a rewarded-video listener with IronSource. Each callback has an empty body, so
     * these events change no state on this screen.
     */
    private void ironSourceRewardedVideo() {
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
            }
            @Override
            public void onRewardedVideoAdClosed() {
            }
            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
            }
            @Override
            public void onRewardedVideoAdStarted() {
            }
            @Override
            public void onRewardedVideoAdEnded() {
            }
            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
            }
            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
            }
            @Override
            public void onRewardedVideoAdClicked(Placement placement) {

            }
        });
        IronSource.isRewardedVideoAvailable();
    }
}
