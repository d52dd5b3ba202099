/*
 * Shows a two-column grid of profile cards loaded page by page from a server, filtered locally by
 * a name search box, with an optional banner ad below it. onCreate reads the saved search criteria
 * and the server-side user record from shared preferences, then requests page 0. It wires the grid
 * so that scrolling to the last fully visible card requests the next page. Each response appends
 * cards to copyList, the unfiltered store, and to matchList, the list the adapter displays;
 * searchText then rebuilds matchList from copyList. The cargando flag and lastPageLength gate
 * paging, so one request runs at a time and an empty page stops it.
 */
package com.dranolio.seriousRelationship.Matched;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Profile.FiltroBuscarActivity;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.dranolio.seriousRelationship.Utils.CriteriosBuscar;
import com.dranolio.seriousRelationship.Utils.FirebaseMethods;
import com.dranolio.seriousRelationship.Utils.TopNavigationViewHelper;
import com.dranolio.seriousRelationship.Utils.UsuarioServidor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarActivity extends AppCompatActivity {

    private static final String TAG = "MatchActivity";
    /**
     * Index of the entry in the top navigation menu that setupTopNavigationView marks as checked
     * and gives the active icon.
     */
    private static final int ACTIVITY_NUM = 3;
    private Context mContext = BuscarActivity.this;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth mAuth;
    private RecyclerView recyclerView;
    private BuscarAdapter mAdapter;
    /**
     * Page number sent as the pagination field. It is 0 for the first request, and the scroll
     * listener increments it before each further request.
     */
    private int contador = 0;
    private AdRequest adRequest; // AdMob
    private AdView mAdView; // AdMob
    private com.facebook.ads.AdView mAdView2; // Facebook
    private AdView ad_View;
    /**
     * Cards currently shown. BuscarAdapter holds this same list object, so every change here
     * reaches the grid only after notifyDataSetChanged.
     */
    private List<Cartas> matchList = new ArrayList<Cartas>();
    /**
     * Every card received so far, with no search filter applied; searchText copies from it into
     * matchList.
     */
    private List<Cartas> copyList = new ArrayList<Cartas>();
    private String userId;
    private DatabaseReference dbRef;
    private SharedPreferences mPrefs;
    private UsuarioServidor usuarioServidor;
    private Gson gson;
    private EditText search;
    private FirebaseMethods firebaseMethods;
    private CriteriosBuscar criteriosBuscar;

    private boolean cargarAdmob = true;
    private LinearLayout container;

    /**
     * Card count of the most recent successful response. It stays 0 until the first page arrives
     * and after an empty page, and either case keeps the scroll listener from requesting more. A
     * failed request leaves it unchanged.
     */
    private int lastPageLength = 0;
    private boolean cargando = false; // a page request is in flight

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The install source is read once here and reused below: each of the three ad branches
        // requires it to be the Play Store package.
        final String installer = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        // A non-Play install starts the Login screen, but this onCreate still runs to the end.
        if(!"com.android.vending".equals(installer)){
            startActivity(new Intent(mContext, Login.class));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar);
        firebaseMethods = new FirebaseMethods(mContext);

        // Builds the auth listener, which must exist before onStart registers it.
        setupFirebaseAuth();
        setupTopNavigationView();

        searchFunc();

        //pega o id do usuário
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // userId stays null when no one is signed in. That turns off the presence writes in
        // onPause and onResume.
        if(user != null) {
            userId = user.getUid();
        }

        //recebe uma instância do firebase database
        dbRef = FirebaseDatabase.getInstance().getReference();

        //recupera as preferências do usuário
        mPrefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        gson = new Gson();

        // A missing key gives an empty string, which Gson parses to null, so the fallback below
        // supplies default criteria instead of leaving a null object.
        String json = mPrefs.getString("criteriosBuscar", "");
        criteriosBuscar = gson.fromJson(json, CriteriosBuscar.class);
        if(criteriosBuscar==null){
            criteriosBuscar = new CriteriosBuscar();
        }

        // Same fallback as above: without a saved record, an empty UsuarioServidor is used for the
        // request fields.
        String json2 = mPrefs.getString("usuarioServidor_seriousRelationship", "");
        usuarioServidor = gson.fromJson(json2, UsuarioServidor.class);
        if(usuarioServidor==null){
            usuarioServidor = new UsuarioServidor();
        }

        // The first page is requested before mAdapter is assigned below. The response handler
        // reaches mAdapter through searchText, so the adapter must be set up in this same
        // onCreate.
        findMatchUID();

        recyclerView = findViewById(R.id.rv_matchList);
        mAdapter = new BuscarAdapter(this, R.layout.buscar_item, matchList);
        // Every ninth position (0-based 8, 17, 26, ...) spans both columns. This must stay in step
        // with BuscarAdapter.getItemViewType, which gives those same positions the ad layout.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if((position+1)%9==0){
                    return 2;
                }else{
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // dpToPx(10) turns 10dp into pixels for the current screen, so the gap has the same
        // physical size on every density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView,int dx,int dy){
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // The next page is fetched only when the last row is fully visible and the
                // previous response returned at least one card, and no request is still in
                // flight. contador is capped, so pages 0 through 25 can be requested at most.
                if(layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == matchList.size()-1 && lastPageLength>0 && contador<25 && !cargando){
                    // contador is raised before the call so findMatchUID sends the new page
                    // number. cargando, which findMatchUID sets, then blocks further scroll events
                    // until the reply comes.
                    contador++;
                    findMatchUID();
                }
            }
        });

        // mPrefs now points at the ad settings file. The criteria and the user record were already
        // read from the other file above.
        mPrefs = getSharedPreferences("MySharedPrefAdmobAdsFacebook", MODE_PRIVATE);
        final String admobBanner = mPrefs.getString("admobBanner", "");
        final String facebookBanner = mPrefs.getString("facebookBanner", "");
        final String admobOuFacebook = mPrefs.getString("admobOuFacebook", "");
        // The IronSource key falls back to a non-empty default, so that branch depends only on the
        // network choice and the installer, unless an empty key was stored.
        final String appKeyIronSource = mPrefs.getString("appKeyIronSource", "YOUR_IRONSOURCE_APP_KEY");

        // At most one banner network is set up: AdMob, Facebook or IronSource, according to the
        // stored choice, each needing a non-empty ID and a Play Store install. Otherwise container
        // stays null, and the visibility code in findMatchUID skips it.
        if("admob".equals(admobOuFacebook) && !"".equals(admobBanner) && "com.android.vending".equals(installer)) {
            // AdMob //////////////////////
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(admobBanner);
            container = findViewById(R.id.linearLayout_adView);
            // Appending at getChildCount puts the banner after any children the layout already
            // holds.
            container.addView(mAdView, container.getChildCount());
            container.setVisibility(View.VISIBLE);
            adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            // AdMob //////////////////////
        }else if("facebook".equals(admobOuFacebook) && !"".equals(facebookBanner) && "com.android.vending".equals(installer)){
            // Facebook //////////////////////
            mAdView2 = new com.facebook.ads.AdView(this, facebookBanner, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            container = findViewById(R.id.linearLayout_adView);
            container.addView(mAdView2, container.getChildCount());
            container.setVisibility(View.VISIBLE);
            mAdView2.loadAd();
            // Facebook //////////////////////
        }else if("ironSource".equals(admobOuFacebook) && !"".equals(appKeyIronSource) && "com.android.vending".equals(installer)){
            // IronSource //////////////////////
            container = findViewById(R.id.linearLayout_adView);
            IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.SMART);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // The IronSource banner goes in at index 0, ahead of existing children, and is
            // stretched to full width.
            container.addView(banner, 0, layoutParams);
            container.setVisibility(View.VISIBLE);
            // IronSource //////////////////////
        }

        ImageButton filtroBuscarAc = findViewById(R.id.filtroBuscarAc);
        filtroBuscarAc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the filter screen. The criteria are read from preferences only in
                // onCreate, so changes saved there take effect the next time this activity is
                // created.
                Intent intent = new Intent(BuscarActivity.this, FiltroBuscarActivity.class);
                intent.putExtra("orig", "busc");
                startActivity(intent);
            }
        });
    }

    /**
     * Hooks the search box so each edit refilters the grid. searchText runs from both
     * onTextChanged and afterTextChanged, so one keystroke filters twice with the same text.
     */
    private void searchFunc(){
        search = findViewById(R.id.searchBar);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchText();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchText();
            }
        });
    }

    /**
     * Rebuilds matchList from copyList. An empty query restores every card; otherwise only cards
     * whose name contains the query are kept, ignoring case under the default locale. For example,
     * "an" keeps "Ana" and "Johann". With copyList empty and a non-empty query, matchList is left
     * untouched.
     */
    private void searchText() {
        String query = search.getText().toString().toLowerCase(Locale.getDefault());

        if(query.length() == 0) {
            matchList.clear();
            matchList.addAll(copyList);
        }else{
            if (copyList.size() != 0) {
                matchList.clear();
                for (Cartas cartas : copyList) {
                    if (cartas.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        matchList.add(cartas);
                    }
                }
            }
        }

        // Redraws in every case, since either branch may have changed matchList.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts one page request. It sends the page number, the current user's server ids, country and
     * location, and every filter criterion as form fields, then appends the reply's cards to both
     * lists.
     */
    private void findMatchUID(){
        // Função para encontrar IDs correspondentes ao usuário e inseri-los na lista correspondente
        Log.d(TAG, "findMatchUID: start to find buscar");

        // Set before the request and cleared in both callbacks, so the scroll listener cannot
        // start a second request while this one is pending.
        cargando = true;
        AndroidNetworking.initialize(getApplicationContext());
        AndroidNetworking.post("https://api.dating.example/seriousRelationship/getListUser.php")
                .addBodyParameter("pagination", Integer.toString(contador))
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
                        cargando = false;

                        try{
                            // A reply without a cards array throws JSONException and goes to the
                            // catch block, so lastPageLength keeps its old value.
                            JSONArray jsonArray = response.getJSONArray("cards");
                            // Recorded before the loop, so an empty page stores 0 and ends paging
                            // from the scroll listener.
                            lastPageLength = jsonArray.length();
                            for(int i=0; i<jsonArray.length(); i++){
                                Cartas cartas = new Cartas();
                                cartas.setIdBd(jsonArray.getJSONObject(i).getString("ID"));
                                cartas.setuI(jsonArray.getJSONObject(i).getString("user_id"));
                                cartas.setName(jsonArray.getJSONObject(i).getString("username"));
                                cartas.setSex(jsonArray.getJSONObject(i).getString("sex"));
                                cartas.setpIU(jsonArray.getJSONObject(i).getString("profileImageUrl"));

                                cartas.setPaysCode(jsonArray.getJSONObject(i).getString("paysCode").toUpperCase());
                                cartas.setVille(jsonArray.getJSONObject(i).getString("ville"));

                                cartas.setAge(jsonArray.getJSONObject(i).getString("age"));
                                cartas.setDistance(jsonArray.getJSONObject(i).getString("distance"));

                                // Each card goes into both lists, so copyList keeps it even when
                                // the current search hides it.
                                matchList.add(cartas);
                                copyList.add(cartas);
                            }

                            // The banner is shown only once at least four cards are loaded. For
                            // example, a first page of 3 hides it, and a second page that brings
                            // the total to 10 shows it. The count is taken before searchText
                            // refilters.
                            if(matchList.size()>=4 && container!=null) {
                                container.setVisibility(View.VISIBLE);
                            }else if(container!=null) {
                                container.setVisibility(View.GONE);
                            }
                            // Refilters and redraws, so a page that arrives during a search adds
                            // only matching names.
                            searchText();

                        }catch (JSONException err){
                            err.printStackTrace();
                            // On a malformed reply, the cards already added stay, and the banner
                            // is hidden only while fewer than four are shown.
                            if(matchList.size()<4 && container!=null) {
                                container.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // A network error only clears cargando and adjusts the banner; no cards
                        // are added.
                        cargando = false;
                        if(matchList.size()<4 && container!=null) {
                            container.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Applies the shared top-bar styling and navigation, then highlights this screen's entry at
     * index ACTIVITY_NUM with its active icon.
     */
    private void setupTopNavigationView() {

        Log.d(TAG, "setupTopNavigationView: setting up TopNavigationView");
        BottomNavigationViewEx bottomNavigationViewEx = findViewById(R.id.topNavViewBar);
        TopNavigationViewHelper.setupTopNavigationView(bottomNavigationViewEx);
        TopNavigationViewHelper.enableNavigation(mContext, bottomNavigationViewEx);
        Menu menu = bottomNavigationViewEx.getMenu();
        MenuItem menuItem = menu.getItem(ACTIVITY_NUM);
        menuItem.setIcon(R.drawable.ic_nav_nearby_active);
        menuItem.setChecked(true);
    }

    /**
     * Only builds the listener. It is attached in onStart and detached in onStop, so the sign-out
     * redirect happens only while the activity is visible.
     */
    private void setupFirebaseAuth() {
        //setup the firebase auth objects
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged: signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged: signed_out");
                    Log.d(TAG, "onAuthStateChanged: navigating back to login screen.");
                    Intent intent = new Intent(BuscarActivity.this, Login.class);
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back
                    // from Login cannot return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mAdView != null) {
            mAdView.pause();
        }

        //limpa a instância do seu script firebase DB quando o app for seguir no plano de fundo
        if (mAuthListener != null && userId != null) {
            dbRef.child("users").child(userId).removeValue();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad views are released before super.onDestroy runs.
        if(mAdView != null){
            mAdView.destroy();
        }
        if(mAdView2 != null){
            mAdView2.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAdView != null) {
            mAdView.resume();
        }

        //se o usuário tiver entrado em sua conta irá marcar se ele está online
        if (mAuthListener != null && userId != null) {

            // onPause deletes this same node and onResume writes "oui" back, so the node exists
            // only while this screen is in front. mAuthListener is always set by onCreate, so the
            // guard depends on userId.
            dbRef.child("users").child(userId).setValue("oui");
            AndroidNetworking.initialize(getApplicationContext());
            // Also reports to the server with the Firebase uid and the stored server id; both the
            // reply and any error are ignored.
            AndroidNetworking.post("https://api.dating.example/seriousRelationship/insererdate.php")
                    .addBodyParameter("user_id", userId)
                    .addBodyParameter("id", usuarioServidor.getIdBd())
                    .setTag("test")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }

                        @Override
                        public void onError(ANError anError) {

                        }
                    });

        }
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel. For
     * example, 10dp at density 2.625 gives 26.25, which becomes 26.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /***
     * RecyclerView item decoration - give equal margin around grid item
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Splits the spacing between neighbouring cells so every gap looks equal. With
         * includeEdge, spacing 26 and 2 columns: column 0 gets left 26 and right 13, and column 1
         * gets left 13 and right 26. The middle gap is then 13+13 = 26, like the outer edges.
         * Integer division truncates, so spacing 25 gives 25/12 and 13/25, and the middle gap is
         * still 25.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // item column, as the grid laid it out: a full-width cell starts a new row
            int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only adapter positions 0 and 1, the first row, get top spacing; later rows get
                // only the bottom spacing below.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the outer sides get no space, and rows from the second on get
                // spacing on top. For example, spacing 26 gives column 0 left 0 and right 13, and
                // column 1 left 13 and right 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
