/*
 * Shows the profile of a matched user and lets the viewer open a chat with that user or report
 * them. The launching Intent passes the user as a Cartas under "classUser". onCreate first picks
 * one banner ad provider from saved preferences. It then restores the viewer's own UsuarioServidor
 * from SharedPreferences as JSON and posts the match's ids to the server. The JSON reply fills a
 * second UsuarioServidor, which drives the text fields, the distance label and the photo carousel.
 * Both records are shared state: the carousel listeners read the match's record, and the report
 * dialog sends both users' ids back to the server.
 */
package com.dranolio.seriousRelationship.Matched;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.dranolio.seriousRelationship.Chat.ChatActivity;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.dranolio.seriousRelationship.Utils.GPS;
import com.dranolio.seriousRelationship.Utils.UsuarioServidor;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfilCheckinMatched extends AppCompatActivity {

    /**
     * Bound to this activity when the instance is constructed; used for package manager and string
     * lookups before and after the layout exists.
     */
    private Context mContext = this;
    private static final String TAG = "PerfilCheckinMatched";

    /**
     * Banner host; it stays null when no ad branch in onCreate runs, which is why every network
     * callback checks it before showing or hiding it.
     */
    private LinearLayout container;

    //admob
    private AdView mAdView;
    private AdRequest adRequest;
    //facebook
    private com.facebook.ads.AdView mAdView2;
    private AdView ad_View;
    private TextView userName, profile_description, profile_sex, profile_preferSex, profile_dateOfBirth, profile_name, profile_ville, profile_taille, profile_poids, profile_occupation, profile_distance, profile_enfants, profile_fumer, profile_alcool, profile_niveau, profile_etat, profile_pays;


    private Toolbar profileToolBar;

    //for carousel view
    private CarouselView carouselView;
    /**
     * Carousel image URLs in slot order 1 to 6 with empty slots left out; filled only once the
     * server reply arrives.
     */
    private ArrayList<String> sampleImages = new ArrayList<>();
    private Intent intent2;
    private Cartas cartas;

    /**
     * usuarioServidor is the matched user as returned by the server; usuarioServidorPrincipal is
     * the viewer, restored from SharedPreferences in onCreate.
     */
    private UsuarioServidor usuarioServidor, usuarioServidorPrincipal;

    private SharedPreferences mPrefs;
    private Gson gson;
    /**
     * Result of GPS.calculateDistance between the match's and the viewer's coordinates, set in the
     * reply handler.
     */
    private int distance;
    private GPS gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //check if app from playstore or not
        String installer = mContext.getPackageManager()
                .getInstallerPackageName(mContext.getPackageName());
        // Only the Play Store installer name counts as valid; a null installer name fails the
        // check too.
        boolean validInstaller = (installer != null && installer.equals("com.android.vending"));
        if (!validInstaller) {
            // Login is started but onCreate does not return, so this screen is still built and
            // stays below Login in the back stack.
            startActivity(new Intent(mContext, Login.class));
        }

        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.activity_profile_checkin_matched);

        // The code below dereferences this extra without a null check, so every caller must put a
        // Cartas under "classUser".
        cartas = (Cartas) getIntent().getSerializableExtra("classUser");
        Log.d(TAG, "onCreate: cartas name is"+cartas.getName());

        intent2 = new Intent(this, ChatActivity.class);
        FloatingActionButton buttonSendToChatEdittext = findViewById(R.id.fab);
        buttonSendToChatEdittext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same Cartas is forwarded under the same key, so ChatActivity can read it the
                // way this screen does.
                intent2.putExtra("classUser",cartas);
                startActivity(intent2);
            }
        });

        //initialise textview
        profile_description = findViewById(R.id.profile_description);
        profile_sex = findViewById(R.id.profile_sex);
        profile_preferSex = findViewById(R.id.profile_preferSex);
        profile_dateOfBirth = findViewById(R.id.profile_dateOfBirth);
        profile_ville = findViewById(R.id.profile_ville);
        profile_etat = findViewById(R.id.profile_etat);
        profile_taille = findViewById(R.id.profile_taille);
        profile_poids = findViewById(R.id.profile_poids);
        profile_occupation = findViewById(R.id.profile_occupation);
        profile_niveau = findViewById(R.id.profile_niveau);
        profile_enfants = findViewById(R.id.profile_enfants);
        profile_fumer = findViewById(R.id.profile_fumer);
        profile_alcool = findViewById(R.id.profile_alcool);
        profile_pays = findViewById(R.id.profile_pays);
        profile_name = findViewById(R.id.profile_name);
        profile_distance = findViewById(R.id.profile_distance);


        carouselView = findViewById(R.id.carouselView);



        usuarioServidor = new UsuarioServidor();

        //initialiser admob, facebook or ironSource
        mPrefs = getSharedPreferences("MySharedPrefAdmobAdsFacebook", MODE_PRIVATE);
        String admobId = mPrefs.getString("admobLargeBanner","");
        String facebookId = mPrefs.getString("facebookLargeBanner","");
        String admobOuFacebook = mPrefs.getString("admobOuFacebook","");
        String appKeyIronSource = mPrefs.getString("appKeyIronSource","YOUR_IRONSOURCE_APP_KEY");
        String installer2 = mContext.getPackageManager()
                .getInstallerPackageName(mContext.getPackageName());
        // The admobOuFacebook value picks at most one provider, and each branch also needs a
        // non-empty id and the Play Store installer. With any other value no banner is added and
        // container stays null.
        if("admob".equals(admobOuFacebook) && !"".equals(admobId) && "com.android.vending".equals(installer2)){
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(admobId);
            // AdMob and Facebook banners go into adView1, appended after any children it already
            // has.
            container = findViewById(R.id.adView1);
            container.addView(mAdView, container.getChildCount());
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else if("facebook".equals(admobOuFacebook) && !"".equals(facebookId) && "com.android.vending".equals(installer2)){
            mAdView2 = new com.facebook.ads.AdView(this, facebookId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

            container = findViewById(R.id.adView1);
            container.addView(mAdView2, container.getChildCount());
            mAdView2.loadAd();

        }else if("ironSource".equals(admobOuFacebook) && !"".equals(appKeyIronSource) && "com.android.vending".equals(installer2)) {
            // The ironSource banner goes into a different container, inserted at index 0 with full
            // width and wrapped height.
            container = findViewById(R.id.linearLayout_adView);
            IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.SMART);
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            container.addView(banner, 0, layoutParams);
        }


        gps = new GPS(this);

        //get usuarioServidor from shared References
        mPrefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        gson = new Gson();
        String json = mPrefs.getString("usuarioServidor_seriousRelationship", "");

        // Gson returns null for an empty string, which is what a missing key yields, so the
        // fallback below gives a blank record instead of null.
        usuarioServidorPrincipal = gson.fromJson(json, UsuarioServidor.class);
        if(usuarioServidorPrincipal == null){
            usuarioServidorPrincipal = new UsuarioServidor();
        }



        // below line is for getting the data from database using json object.
        AndroidNetworking.initialize(getApplicationContext());
        // The match is looked up by both its user id and its database id from Cartas. The reply
        // arrives on the listener callbacks after onCreate has already finished.
        AndroidNetworking.post("https://server.example/seriousRelationship/getUserById.php")
                .addBodyParameter("user_id", cartas.getuI())
                .addBodyParameter("userIdBd", cartas.getIdBd())
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            //getting the data from the json array.
                            JSONArray jsonArray = response.getJSONArray("userSrever");

                            // Only the first element of the userSrever array is used; an empty
                            // array makes getJSONObject throw JSONException, handled by the catch
                            // below.
                            JSONObject userObject = jsonArray.getJSONObject(0);

                            // Each key is read with getString, which throws JSONException when the
                            // key is absent. One missing field therefore skips all the display
                            // work that follows.
                            usuarioServidor.setIdBd(userObject.getString("ID"));
                            usuarioServidor.setUser_id(userObject.getString("user_id"));
                            usuarioServidor.setEmail(userObject.getString("email"));
                            usuarioServidor.setUsername(userObject.getString("username"));
                            usuarioServidor.setDescription(userObject.getString("description"));
                            usuarioServidor.setSex(userObject.getString("sex"));
                            usuarioServidor.setPreferSex(userObject.getString("preferSex"));
                            usuarioServidor.setAge(userObject.getString("age"));
                            usuarioServidor.setProfileImageUrl(userObject.getString("profileImageUrl"));
                            usuarioServidor.setProfileImageUrl2(userObject.getString("profileImageUrl2"));
                            usuarioServidor.setProfileImageUrl3(userObject.getString("profileImageUrl3"));
                            usuarioServidor.setProfileImageUrl4(userObject.getString("profileImageUrl4"));
                            usuarioServidor.setProfileImageUrl5(userObject.getString("profileImageUrl5"));
                            usuarioServidor.setProfileImageUrl6(userObject.getString("profileImageUrl6"));
                            usuarioServidor.setLatitude(userObject.getString("latitude"));
                            usuarioServidor.setLongtitude(userObject.getString("longtitude"));
                            usuarioServidor.setVille(userObject.getString("ville"));
                            usuarioServidor.setEtat(userObject.getString("etat"));
                            usuarioServidor.setTaille(userObject.getString("taille"));
                            usuarioServidor.setPoids(userObject.getString("poids"));
                            usuarioServidor.setOccupation(userObject.getString("occupation"));
                            usuarioServidor.setNiveau(userObject.getString("niveau"));
                            usuarioServidor.setEnfants(userObject.getString("enfants"));
                            usuarioServidor.setFumer(userObject.getString("fumer"));
                            usuarioServidor.setAlcool(userObject.getString("alcool"));
                            // The country code is upper-cased here and again at lookup, so the
                            // matching string resource names must be upper case.
                            usuarioServidor.setPaysCode(userObject.getString("paysCode").toUpperCase());


                            profile_description.setText(usuarioServidor.getDescription());
                            // "F" selects the mujer string and "H" the hombre string; any other
                            // value leaves the field as the layout had it. The same rule is
                            // applied to preferSex below.
                            if ("F".equals(usuarioServidor.getSex())){
                                profile_sex.setText(getString(R.string.mujer));
                            }
                            if ("H".equals(usuarioServidor.getSex())){
                                profile_sex.setText(getString(R.string.hombre));
                            }
                            if ("F".equals(usuarioServidor.getPreferSex())){
                                profile_preferSex.setText(getString(R.string.mujer));
                            }
                            if ("H".equals(usuarioServidor.getPreferSex())){
                                profile_preferSex.setText(getString(R.string.hombre));
                            }
                            // Each of these values is used as a string resource name;
                            // getIdentifier returns 0 when none matches, and textoPerfil then
                            // yields empty text.
                            profile_etat.setText(textoPerfil(getResources().getIdentifier(usuarioServidor.getEtat() , "string", getPackageName())));
                            profile_niveau.setText(textoPerfil(getResources().getIdentifier(usuarioServidor.getNiveau() , "string", getPackageName())));
                            profile_enfants.setText(textoPerfil(getResources().getIdentifier(usuarioServidor.getEnfants() , "string", getPackageName())));
                            profile_fumer.setText(textoPerfil(getResources().getIdentifier(usuarioServidor.getFumer() , "string", getPackageName())));
                            profile_alcool.setText(textoPerfil(getResources().getIdentifier(usuarioServidor.getAlcool() , "string", getPackageName())));

                            profile_occupation.setText(usuarioServidor.getOccupation());
                            profile_dateOfBirth.setText(usuarioServidor.getAge());
                            profile_ville.setText(usuarioServidor.getVille());
                            profile_taille.setText(usuarioServidor.getTaille());
                            profile_poids.setText(usuarioServidor.getPoids());
                            // An empty country code leaves the country field untouched.
                            if(usuarioServidor.getPaysCode().length() > 0){
                                profile_pays.setText(getString(getResources().getIdentifier(usuarioServidor.getPaysCode().toUpperCase() , "string", getPackageName())));
                            }

                            // Empty coordinates count as 0.0, so a user with no stored position is
                            // measured from latitude 0, longitude 0.
                            Double latitude_maDouble ="".equals(usuarioServidor.getLatitude()) ? 0.0 : Double.parseDouble(usuarioServidor.getLatitude());
                            Double longtitude_maDouble ="".equals(usuarioServidor.getLongtitude()) ? 0.0 : Double.parseDouble(usuarioServidor.getLongtitude());

                            Double latitude_usDouble ="".equals(usuarioServidorPrincipal.getLatitude()) ? 0.0 : Double.parseDouble(usuarioServidorPrincipal.getLatitude());
                            Double longtitude_usDouble ="".equals(usuarioServidorPrincipal.getLongtitude()) ? 0.0 : Double.parseDouble(usuarioServidorPrincipal.getLongtitude());
                            distance = gps.calculateDistance(latitude_maDouble, longtitude_maDouble, latitude_usDouble, longtitude_usDouble);

                            // Below 1000 the integer is shown as is. Otherwise, for 12345:
                            // 12345/1000.0*10 = 123.45, rounded to 123, divided by 10 to 12.3,
                            // shown as "12.3K".
                            if(distance < 1000){
                                profile_distance.setText(distance+" "+ mContext.getString(R.string.mile_away));
                            } else {
                                // thousands, rounded to one decimal place
                                profile_distance.setText(((double) Math.round(distance/1000.0*10)/10)+"K "+ mContext.getString(R.string.mile_away));
                            }


                            // Empty URL slots are skipped, so carousel positions map to the
                            // non-empty slots in order.
                            if(usuarioServidor.getProfileImageUrl().length() > 0){ sampleImages.add(usuarioServidor.getProfileImageUrl());}
                            if(usuarioServidor.getProfileImageUrl2().length() > 0){ sampleImages.add(usuarioServidor.getProfileImageUrl2());}
                            if(usuarioServidor.getProfileImageUrl3().length() > 0){ sampleImages.add(usuarioServidor.getProfileImageUrl3());}
                            if(usuarioServidor.getProfileImageUrl4().length() > 0){ sampleImages.add(usuarioServidor.getProfileImageUrl4());}
                            if(usuarioServidor.getProfileImageUrl5().length() > 0){ sampleImages.add(usuarioServidor.getProfileImageUrl5());}
                            if(usuarioServidor.getProfileImageUrl6().length() > 0){ sampleImages.add(usuarioServidor.getProfileImageUrl6());}
                            // The listener must be set before setPageCount, since the carousel
                            // asks it for each page's image.
                            if (sampleImages.size() > 0){
                                carouselView.setImageListener(imageListener);
                            } else {
                                // With no photos, one empty entry keeps the page count at 1, so
                                // the carousel still shows a default drawable.
                                sampleImages.add("");
                                carouselView.setImageListener(imageListenerVide);
                            }

                            carouselView.setPageCount(sampleImages.size());
                            // The banner container is shown only after a successful parse, and
                            // hidden on a parse or request failure.
                            if (container != null) {
                                container.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (container != null) {
                                container.setVisibility(View.GONE);
                            }
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        // a request error occurred.
                    }
                });

        // Name and age come from the passed Cartas, so they appear at once, before the server
        // reply.
        profile_name.setText(cartas.getName() + ", " + cartas.getAge());

        // toolbar setup
        profileToolBar = findViewById(R.id.profile_checkin_matched_toolbar);
        setSupportActionBar(profileToolBar);

        profileToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Up navigation closes this screen and returns to whatever started it.
                finish();

            }
        });

        ActionBar actionBar = getSupportActionBar();
        // Non-null because setSupportActionBar was given the toolbar just above.
        actionBar.setDisplayHomeAsUpEnabled(true);


        //Custom toolbar for username textview
        actionBar.setDisplayShowCustomEnabled(true);    //so we can use custom_profile_checkin_bar.xml
        actionBar.setDisplayShowTitleEnabled(false);    //so system won't display the main title (so ours doesn't itself, two titles displays.

        LayoutInflater  inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setCustomView attaches it, so the custom_profile_name lookup
        // below can reach it through the activity.
        View view = inflater.inflate(R.layout.custom_profile_checkin_bar, null);   //custom layout resource for action bar.
        //contains TextView for Title.
        actionBar.setCustomView(view);
        userName = findViewById(R.id.custom_profile_name);
        userName.setText(cartas.getName());


    }

    // A profile value that names no string (left empty, or unknown) shows as an empty field.
    private String textoPerfil(int id) {
        // 0 is what getIdentifier returns when no resource matches, and getString would reject it.
        return id != 0 ? getString(id) : "";
    }

    /**
     * Used when at least one photo URL exists; the carousel position indexes sampleImages
     * directly.
     */
    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            Glide.with(getApplicationContext()).load(sampleImages.get(position)).into(imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }
    };

    /**
     * Used when sampleImages holds only the empty placeholder: sex "F" shows default_woman, and
     * any other value shows default_man.
     */
    ImageListener imageListenerVide = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            if("F".equals(usuarioServidor.getSex())){
                sampleImages.add(usuarioServidor.getProfileImageUrl6());
                Glide.with(getApplicationContext()).load(R.drawable.default_woman).into(imageView);
            } else {
                Glide.with(getApplicationContext()).load(R.drawable.default_man).into(imageView);
            }



            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar_profile_checkin_matched, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_reportar) {
            reportarBloquearContacto("r");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * An rb of "r" picks the report title and button text; any other value picks the block texts.
     * The same rb is sent as reportar_bloquear when the positive button is pressed, while cancel
     * just dismisses the dialog with no request.
     */
    private void reportarBloquearContacto(String rb){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String okBloquerReportar;
        if("r".equals(rb)){
            builder.setTitle(R.string.estas_seguro_de_reportar_contacto);
            okBloquerReportar = getResources().getString(R.string.ok_reportar);
        } else {
            builder.setTitle(R.string.estas_seguro_de_bloquear_contacto);
            okBloquerReportar = getResources().getString(R.string.ok_bloquear);
        }

        final EditText inputEditText = new EditText(PerfilCheckinMatched.this);
        builder.setPositiveButton(okBloquerReportar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                //enter toutes les informations au server
                AndroidNetworking.initialize(getApplicationContext());
                // The viewer's ids come from the restored record and the match's from the server
                // reply. Both callbacks ignore the result, so the user gets no feedback either
                // way.
                AndroidNetworking.post("https://server.example/seriousRelationship/insert_reportar_bloquear_contacto.php")
                        .addBodyParameter("currentUID", usuarioServidorPrincipal.getUser_id())
                        .addBodyParameter("currentUIDBd", usuarioServidorPrincipal.getIdBd())
                        .addBodyParameter("userId", usuarioServidor.getUser_id())
                        .addBodyParameter("userIdBd", usuarioServidor.getIdBd())
                        .addBodyParameter("reportar_bloquear", rb)
                        .setTag("test")
                        .setPriority(Priority.LOW)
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
        });
        builder.setNegativeButton(getResources().getString(R.string.cancelar), null);
        builder.create().show();
    }



    /** Called when returning to the activity */
    @Override
    protected void onResume(){
        super.onResume();
        // Only the AdMob banner is resumed and paused here; the Facebook banner is handled only in
        // onDestroy.
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }

    }
    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {
        // Both banner kinds are destroyed before super.onDestroy; each is skipped when its branch
        // in onCreate never created it.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mAdView2 != null) {
            mAdView2.destroy();
        }
        super.onDestroy();
    }


}
