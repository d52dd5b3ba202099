/*
 * Runs a one-to-one chat screen backed by Firebase Realtime Database, with picture attachments
 * through Firebase Storage and interstitial or rewarded ads gated by time intervals kept in shared
 * preferences. onCreate reads the contact from the intent extra, builds the views, picks at most
 * one ad flow and starts watching the contact's presence node. onStart attaches listeners on the
 * last 50 messages of this user's conversation copy and on both conversation summary nodes, and
 * onStop detaches them. Sending goes through SendMessage, either directly or after savePhoto
 * uploads the attached bitmap and gets its download URL; it writes the message to both users'
 * trees plus a summary node for each side. The static fields bloqueado and countMessagesNoLu are
 * filled from the contact's summary and decide whether and how SendMessage writes to the contact's
 * side.
 */
package com.dranolio.seriousRelationship.Chat;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.dranolio.seriousRelationship.Utils.CustomComparatorMensajes;
import com.dranolio.seriousRelationship.Utils.Mensajes;
import com.dranolio.seriousRelationship.Utils.UsuarioServidor;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import de.hdodenhof.circleimageview.CircleImageView;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity
{
    private Toolbar chatToolBar;
    private ImageButton SendMessageButton;
    private EmojiconEditText MessageInputText;
    EmojIconActions emojIcon;
    ImageView emojiButton;
    private TextView userName, userLastSeen;
    private CircleImageView userImage;
    private FirebaseAuth mAuth;
    /**
     * Holds the blq value from the contact's summary about this user; when it equals "si",
     * SendMessage writes nothing to the contact's side. Being static, it outlives this activity
     * instance, which is why the summary listener resets it to null when no summary exists.
     */
    public static String bloqueado;
    /**
     * saveCurrentTimeInMillis is a decimal string of epoch milliseconds written into each message
     * as tm and into each summary as lMTM; messageText is a field because the asynchronous
     * completion callback in SendMessage reads it after the method has moved on.
     */
    private String messageReceiverID, messageReceiverName, messageReceiverImage, messageReceiverSexe, messageSenderID, saveCurrentTimeInMillis, userId, messageText;
    private DatabaseReference RootRef, mensajesSenderReceiverReference, mensajesReceiverSenderReference;
    private Bitmap bitmap1;
    /**
     * Shared by reference with MensajeAdapter, so it is changed in place and each change is
     * followed by notifyDataSetChanged rather than a new list.
     */
    private final List<Mensajes> messagesList = new ArrayList<>();
    /**
     * The contact's cMNL as last read from their summary node; SendMessage increments it and
     * writes it back, so each message sent while the contact is away raises it by one, e.g. 2
     * becomes 3.
     */
    public static int countMessagesNoLu;
    private MensajeAdapter mensajeAdapter;
    private RecyclerView userMessagesList;
    private LinearLayoutManager linearLayoutManager;
    ImageView fileBtn;
    private DatabaseReference usersReference;
    /**
     * Kept so the exact listener instances can be removed later: the users listener in onDestroy,
     * the two summary listeners in onStop.
     */
    private ValueEventListener  usersReferenceListener, mensajesSenderReceiverReferenceListener, mensajesReceiverSenderReferenceListener;
    private DatabaseReference messagesReference;
    /**
     * Child listener on the last 50 messages, attached in onStart and removed in onStop.
     */
    private ChildEventListener messagesReferenceListener;
    private Gson gson;
    /**
     * mPrefs holds the current user's profile as JSON; mPrefs2 holds the ad settings and the
     * last-shown timestamps.
     */
    private SharedPreferences permissionStatus, mPrefs, mPrefs2;
    private Cartas userCard;
    private UsuarioServidor usuarioServidor;
    private InterstitialAd interstitialAd;
    private ImageView imageView;
    /**
     * Request codes for startActivityForResult; numeroImage becomes 1 when the attach button opens
     * the picker, and only then does a picked picture become the attachment bitmap1.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1, numeroImage = 0;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Only index 0, the camera permission, is checked, when returning from the settings screen.
     */
    private String[] permissionsRequired = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Context mContext = this;
    ImageView removeImage;
    View rootView;

    /**
     * Asks a server endpoint to push a notification to the receiver with the sender's username and
     * the message text. The response and any error are ignored, so a failed push has no effect on
     * the chat. AndroidNetworking is initialised on each call with the application context.
     */
    private void sendNotification (String user_id, String prenom, String msgContent) {

        AndroidNetworking.initialize(getApplicationContext());
        AndroidNetworking.post("https://api.example/seriousRelationship/send_fcm.php")
                .addBodyParameter("user_id", user_id)
                .addBodyParameter("prenom", prenom)
                .addBodyParameter("msgContent", msgContent)
                .setTag("test")
                .setPriority(Priority.LOW)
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

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Installs whose installer package is not the Play Store open the Login screen; onCreate
        // still carries on below, since startActivity does not stop this method.
        if (!"com.android.vending".equals(mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName()))) {
            Intent LoginIntent = new Intent(mContext, Login.class);
            startActivity(LoginIntent);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser is dereferenced directly, so a signed-in user is a precondition of
        // opening this screen.
        messageSenderID = mAuth.getCurrentUser().getUid();
        RootRef = FirebaseDatabase.getInstance().getReference();
        userId = messageSenderID;

        // Ad settings: last-shown timestamps in epoch milliseconds, where 0 means never, and
        // margins counted in units of 300000 ms, that is five minutes.
        mPrefs2 = getSharedPreferences("MySharedPrefAdmobAdsFacebook", MODE_PRIVATE);
        long millisInterstitial = mPrefs2.getLong("millisInterstitial", 0);
        long millisVideo = mPrefs2.getLong("millisVideo", 0);
        String appKeyIronSource = mPrefs2.getString("appKeyIronSource", "YOUR_IRONSOURCE_APP_KEY");
        String codeInterstitialAdFacebook = mPrefs2.getString("codeInterstitialAdFacebook", "");
        // The defaults give 1 × 300000 = 300000 ms (5 minutes) between interstitials and 144 ×
        // 300000 = 43200000 ms (12 hours) between rewarded-video prompts. The products are int
        // arithmetic, so they stay in range only for margins up to 7158.
        int margenMillisSegundInterstitial = mPrefs2.getInt("margenMillisSegundInterstitial", 1);
        int margenMillisSegundVideo = mPrefs2.getInt("margenMillisSegundVideo", 144);
        long now = System.currentTimeMillis();

        // Ads are only shown for installs coming from Google Play
        if ("com.android.vending".equals(mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName()))) {

                                    // First choice is the Facebook interstitial, taken when a
                                    // placement code is stored and more than margin × 5 minutes
                                    // have passed since millisInterstitial. With margin 1 and the
                                    // last ad 4 minutes ago, 240000 > 300000 fails and control
                                    // falls to the else branch.
                                    if (!"".equals(codeInterstitialAdFacebook) && (now - millisInterstitial) > (margenMillisSegundInterstitial * 300000)) {

                                        interstitialAd = new InterstitialAd(this, codeInterstitialAdFacebook);

                                        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                                            @Override
                                            public void onInterstitialDisplayed(Ad ad) {}

                                            @Override
                                            public void onInterstitialDismissed(Ad ad) {}

                                            @Override
                                            public void onError(Ad ad, AdError adError) {}

                                            @Override
                                            public void onAdLoaded(Ad ad) {
                                                // The ad is shown as soon as it loads, with no user
                                                // action.
                                                interstitialAd.show();
                                            }

                                            @Override
                                            public void onAdClicked(Ad ad) {}

                                            @Override
                                            public void onLoggingImpression(Ad ad) {}
                                        };

                                        InterstitialAd.InterstitialLoadAdConfig loadAdConfig =
                                                interstitialAd.buildLoadAdConfig()
                                                        .withAdListener(interstitialAdListener)
                                                        .build();

                                        interstitialAd.loadAd(loadAdConfig);

                                        // The timestamp is saved when the load is requested, not
                                        // when the ad appears, so a failed load still starts a new
                                        // waiting period.
                                        SharedPreferences.Editor editor = mPrefs2.edit();
                                        editor.putLong("millisInterstitial", now);
                                        editor.commit();

                                    } else {

                                        // Second choice, the IronSource interstitial, uses the
                                        // same millisInterstitial timer, so it can pass only when
                                        // the Facebook code is empty; otherwise the rewarded-video
                                        // check runs.
                                        if ((messageSenderID != null && !"".equals(appKeyIronSource)) && (now - millisInterstitial) > (margenMillisSegundInterstitial * 300000)) {

                                            // Only loads the ad; it is shown later, when the
                                            // toolbar's back navigation calls showInterstitial.
                                            ironSourceInterstitial();

                                            SharedPreferences.Editor editor = mPrefs2.edit();
                                            editor.putLong("millisInterstitial", now);
                                            editor.commit();

                                        } else {
                                            // Last choice: offer a rewarded video when one is
                                            // available and the video interval has elapsed. The
                                            // negative button and cancelling both close the chat,
                                            // so only the OK path keeps it open.
                                            if (!"".equals(appKeyIronSource) && (now - millisVideo) > (margenMillisSegundVideo * 300000) && IronSource.isRewardedVideoAvailable()) {


                                                    AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(ChatActivity.this);
                                                    alertDialog3.setMessage(R.string.vea_este_anuncio_corto_para_chatear_gratis_durante);
                                                    alertDialog3.setPositiveButton(getResources().getString(R.string.ok_connecter), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            IronSource.showRewardedVideo("DefaultRewardedVideo");
                                                        }
                                                    });

                                                    alertDialog3.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            finish();
                                                        }
                                                    });

                                                // Dismissing the dialog with back or outside touch
                                                // also closes the chat.
                                                alertDialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {

                                                        finish();

                                                    }

                                                });
                                                    AlertDialog alert3 = alertDialog3.create();
                                                    alert3.show();

                                                    // The video timestamp is stored as soon as the
                                                    // dialog appears, whatever the user then picks.
                                                    SharedPreferences.Editor editor = mPrefs2.edit();
                                                    editor.putLong("millisVideo", now);
                                                    editor.commit();



                                            }


                                        }

                            }


        }

        permissionStatus = getSharedPreferences("permissionStatus", MODE_PRIVATE);

        mPrefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        gson = new Gson();
        String json = mPrefs.getString("usuarioServidor_seriousRelationship", "");
        // The profile is stored as JSON; an absent entry reads as an empty string, which Gson
        // turns into null, so an empty UsuarioServidor is used instead.
        usuarioServidor = gson.fromJson(json, UsuarioServidor.class);

        if(usuarioServidor == null)
        {
            usuarioServidor = new UsuarioServidor();
        }

        // The contact arrives as a serialized Cartas under "classUser"; its uI, name, pIU and sex
        // become the receiver fields, and the same object later takes the last message text and
        // time in SendMessage.
        userCard = (Cartas) getIntent().getSerializableExtra("classUser");
        messageReceiverID = userCard.getuI();
        messageReceiverName = userCard.getName();
        messageReceiverImage = userCard.getpIU();
        messageReceiverSexe = userCard.getSex();
        imageView = findViewById(R.id.image_view);

        // Must run before userName is set and before DisplayLastSeen, since it looks up the views
        // and creates mensajeAdapter.
        IntializeControllers();
        userName.setText(messageReceiverName);

        // Without a picture URL a default drawable is chosen: "H" gives default_man, and any other
        // value, null included, gives default_woman.
        if(messageReceiverImage != null && !"".equals(messageReceiverImage))
        {
            Picasso.get().load(messageReceiverImage).into(userImage);
        }
        else
        {
            if ("H".equals(messageReceiverSexe)) {
                Picasso.get().load(R.drawable.default_man).into(userImage);
            }
            else {
                Picasso.get().load(R.drawable.default_woman).into(userImage);
            }


        }

        SendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an attachment, the upload runs first and SendMessage runs only once the
                // download URL is known, under a name such as <uid>_1234 for a send 1234 seconds
                // after the epoch; otherwise the text goes out with an empty image URL.
                if(bitmap1 != null && messageSenderID.length() > 0) {
                    savePhoto(bitmap1, messageSenderID + "_"
                            + System.currentTimeMillis() / 1000);
                } else {
                    SendMessage("");
                }
            }
        });

        DisplayLastSeen();

        rootView = findViewById(R.id.chat_linear_layout);
        emojiButton = findViewById(R.id.emoji_btn);

        // Connects the emoji button, the input field and the root layout; tapping the field closes
        // the emoji panel again.
        emojIcon = new EmojIconActions(this,rootView,MessageInputText,emojiButton);

        emojIcon.ShowEmojIcon();
        emojIcon.addEmojiconEditTextList(MessageInputText);

        MessageInputText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                emojIcon.closeEmojIcon();
            }
        });


        fileBtn = findViewById(R.id.file_btn);
        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Marks the attachment slot so the picture result is kept in bitmap1.
                numeroImage = 1;
                proceedAfterPermission();
            }
        });


        removeImage = findViewById(R.id.remove_image);

        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the preview and drops the attachment, so the next send goes out as text
                // only.
                findViewById(R.id.ll_attachment_preview_container).setVisibility(View.GONE);
                bitmap1 = null;
            }
        });

        // MensajeAdapter also serves as the source of the sticky section headers drawn over the
        // list.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mensajeAdapter);
        userMessagesList.addItemDecoration(headersDecor);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_toolbar_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Menu actions: empty the chat, or report ("r") or block ("b") the contact through one
        // shared confirmation flow.
        switch (id) {

            case R.id.action_vaciar:

                vaciarChat();
                return true;

            case R.id.action_reportar:
                reportarBloquearContacto("r");
                return true;

            case R.id.action_bloquear:

                reportarBloquearContacto("b");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a confirmation whose title and button depend on reportar_bloquear. On confirm it posts
     * both users' Firebase ids and database ids with the flag to the server, deletes this user's
     * copy of the messages, closes the screen and marks this user's summary with blq "si".
     */
    private void reportarBloquearContacto(final String reportar_bloquear) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatActivity.this);
        String okReportarBloquear = null;

        if ("r".equals(reportar_bloquear)) {

            alertDialog.setTitle(R.string.estas_seguro_de_reportar_contacto);
            okReportarBloquear = getResources().getString(R.string.ok_reportar);
        }
        else

        {
            alertDialog.setTitle(R.string.estas_seguro_de_bloquear_contacto);
            okReportarBloquear = getResources().getString(R.string.ok_bloquear);
        }

        final EditText edittext = new EditText(this);

        alertDialog.setPositiveButton(okReportarBloquear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                AndroidNetworking.initialize(getApplicationContext());
                AndroidNetworking.post("https://api.example/seriousRelationship/insert_reportar_bloquear_contacto.php")
                        .addBodyParameter("currentUID", messageSenderID)
                        .addBodyParameter("currentUIDBd", usuarioServidor.getIdBd())
                        .addBodyParameter("userId", messageReceiverID)
                        .addBodyParameter("userIdBd", userCard.getIdBd())
                        .addBodyParameter("reportar_bloquear", reportar_bloquear)
                        .setTag("test")
                        .setPriority(Priority.LOW)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                            @Override
                            public void onError(ANError anError) {
                            }
                        });


                // finish only schedules the close, so the summary write below still runs.
                RootRef.child("Mensajes").child(messageSenderID).child(messageReceiverID).removeValue();
                finish();

                Map MessageTextBody2 = new HashMap();
                // The contact's ChatActivity reads this node, Message/<this user>/<contact>, as
                // its receiver summary, so blq "si" turns their bloqueado into "si" and keeps
                // their messages out of this user's tree. Both report and block set it.
                MessageTextBody2.put("blq", "si");
                RootRef.child("Message").child(messageSenderID).child(messageReceiverID).updateChildren(MessageTextBody2);

            }

        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancelar), null);

        AlertDialog alert1 = alertDialog.create();
        alert1.show();
    }

    /**
     * Deletes only this user's copy under Mensajes/<sender>/<receiver>; the contact's copy is
     * untouched. The local list is cleared at once instead of waiting for a removal event per
     * message.
     */
    private void vaciarChat() {


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatActivity.this);
        alertDialog.setTitle(R.string.estas_seguro_de_vaciar_chat);

        alertDialog.setPositiveButton(getResources().getString(R.string.ok_vaciar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                RootRef.child("Mensajes").child(messageSenderID).child(messageReceiverID).removeValue();
                messagesList.clear();
                mensajeAdapter.notifyDataSetChanged();

            }

        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancelar), null);

        AlertDialog alert1 = alertDialog.create();
        alert1.show();
    }

    /**
     * Sets up the toolbar with the custom bar layout, finds the header and input views, and binds
     * messagesList to a new MensajeAdapter in a vertical LinearLayoutManager.
     */
    private void IntializeControllers()
    {
        chatToolBar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(chatToolBar);
        chatToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation shows the IronSource interstitial placement before closing;
                // ironSourceInterstitial loads it in onCreate.
                IronSource.showInterstitial("DefaultInterstitial");
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View actionBarView = layoutInflater.inflate(R.layout.custom_chat_bar, null);
        actionBar.setCustomView(actionBarView);

        userName = findViewById(R.id.custom_profile_name);
        userLastSeen = findViewById(R.id.custom_user_last_seen);
        userImage = findViewById(R.id.custom_profile_image);

        SendMessageButton = findViewById(R.id.send_message_btn);
        MessageInputText = findViewById(R.id.input_message);

        mensajeAdapter = new MensajeAdapter(ChatActivity.this, messagesList);
        userMessagesList = findViewById(R.id.private_messages_list_of_users);

        linearLayoutManager = new LinearLayoutManager(this);
        userMessagesList.setLayoutManager(linearLayoutManager);
        userMessagesList.setAdapter(mensajeAdapter);

        Calendar calendar = Calendar.getInstance();

        // Initial value only; SendMessage overwrites it with the time of each send.
        saveCurrentTimeInMillis = String.valueOf(calendar.getTimeInMillis());


    }

    /**
     * Watches users/<contact>, which holds "oui" while the contact's ChatActivity is resumed, as
     * onResume and onPause write it. Any other value, including a removed node, shows as offline.
     */
    private void DisplayLastSeen()
    {
        usersReference = RootRef.child("users").child(messageReceiverID);
        usersReferenceListener = usersReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Object online = dataSnapshot.getValue();

                if ("oui".equals(online))
                {
                    userLastSeen.setCompoundDrawablesWithIntrinsicBounds( R.drawable.circle_medium_verde, 0, 0, 0);
                    userLastSeen.setText(getString(R.string.online));
                }
                else
                {
                    userLastSeen.setCompoundDrawablesWithIntrinsicBounds( R.drawable.circle_medium_gris, 0, 0, 0);
                    userLastSeen.setText(getString(R.string.offline));
                }

            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Only the last 50 messages of this user's copy are loaded; older ones are not fetched.
        messagesReference = RootRef.child("Mensajes").child(messageSenderID).child(messageReceiverID);
        messagesReferenceListener = messagesReference.limitToLast(50).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                Mensajes mensajes = dataSnapshot.getValue(Mensajes.class);

                // Attaching again in a later onStart replays the existing children, so the
                // contains check, which uses Mensajes equality, keeps them from being added twice.
                if(!messagesList.contains(mensajes))
                {
                    messagesList.add(mensajes);
                }
                // The whole list is re-sorted with CustomComparatorMensajes on each arrival, then
                // scrolled to the end.
                Collections.sort(messagesList, new CustomComparatorMensajes());
                mensajeAdapter.notifyDataSetChanged();

                userMessagesList.smoothScrollToPosition(userMessagesList.getAdapter().getItemCount());

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

                Mensajes mensajes = dataSnapshot.getValue(Mensajes.class);
                for (int i = 0; i < messagesList.size(); i++) {
                    // Replaces every entry with the same mID; a null snapshot value is skipped.
                    if (mensajes != null && mensajes.getmID().equals(messagesList.get(i).getmID())) {
                        messagesList.set(i, mensajes);
                    }

                }
                mensajeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {


                    Mensajes mensajes = dataSnapshot.getValue(Mensajes.class);
                    // Finding the entry to remove depends on Mensajes equality, as with the
                    // contains check above.
                    messagesList.remove(mensajes);
                    mensajeAdapter.notifyDataSetChanged();

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        });

        // While this user's summary exists, an open chat counts as read: cMNL here is reset to 0
        // and mL is set true on the contact's summary. This runs on every change while the screen
        // is started, including changes made by SendMessage.
        mensajesSenderReceiverReference = RootRef.child("Message").child(messageSenderID).child(messageReceiverID);
        mensajesSenderReceiverReferenceListener = mensajesSenderReceiverReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if(dataSnapshot.getValue() != null && messageSenderID.length() > 0 && messageReceiverID.length() > 0) {

                    Map messageTextBodyMessagesCount = new HashMap();
                    messageTextBodyMessagesCount.put("cMNL", 0);
                    RootRef.child("Message").child(messageSenderID).child(messageReceiverID).updateChildren(messageTextBodyMessagesCount);

                    Map messageTextBodyMessagesLast = new HashMap();
                    messageTextBodyMessagesLast.put("mL", true);
                    RootRef.child("Message").child(messageReceiverID).child(messageSenderID).updateChildren(messageTextBodyMessagesLast);

                }

            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Reads the contact's summary about this user, Message/<contact>/<this user>, for its
        // unread counter and block flag.
        mensajesReceiverSenderReference = RootRef.child("Message").child(messageReceiverID).child(messageSenderID);
        mensajesReceiverSenderReferenceListener = mensajesReceiverSenderReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if(dataSnapshot.getValue() != null) {

                    Cartas carte = dataSnapshot.getValue(Cartas.class);

                    countMessagesNoLu = carte.getcMNL();
                    bloqueado = carte.getBlq();

                    mensajeAdapter.notifyDataSetChanged();
                } else {
                    // No summary from the contact yet: nothing unread, not blocked (the statics
                    // may still hold another chat's values).
                    countMessagesNoLu = 0;
                    bloqueado = null;
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds one multi-path update so the message lands under the same push key in both users'
     * trees, then updates the two summary nodes separately. url is the image download URL, or ""
     * for plain text.
     */
    private void SendMessage(String url) {

        // Each message is stamped when it is sent, not when the chat was opened.
        saveCurrentTimeInMillis = String.valueOf(Calendar.getInstance().getTimeInMillis());
        messageText = MessageInputText.getText().toString();
        findViewById(R.id.ll_attachment_preview_container).setVisibility(View.GONE);

        // A message needs text or an attachment; an image send from savePhoto passes because
        // bitmap1 is cleared only after this call returns.
        if (TextUtils.isEmpty(messageText) && bitmap1 == null) {
            Toast.makeText(this, R.string.first_write_your_message, Toast.LENGTH_SHORT).show();
        }
        else if(messageSenderID.length() > 0 && messageReceiverID.length() > 0)
        {
            String messageSenderRef = "Mensajes/" + messageSenderID + "/" + messageReceiverID;
            String messageReceiverRef = "Mensajes/" + messageReceiverID + "/" + messageSenderID;

            // push only makes a unique key on the client here; nothing is written until the
            // updateChildren call below.
            DatabaseReference userMessageKeyRef = RootRef.child("Mensajes")
                    .child(messageSenderID).child(messageReceiverID).push();

            String messagePushID = userMessageKeyRef.getKey();

            Map messageTextBody = new HashMap();
            messageTextBody.put("me", messageText);
            messageTextBody.put("im", url);
            messageTextBody.put("ty", "text");
            messageTextBody.put("fr", messageSenderID);
            messageTextBody.put("to", messageReceiverID);
            messageTextBody.put("mID", messagePushID);
            messageTextBody.put("tm", saveCurrentTimeInMillis);

            Map messageBodyDetails = new HashMap();
            messageBodyDetails.put(messageSenderRef + "/" + messagePushID, messageTextBody);
            // A contact that blocked us does not receive the message
            if(!"si".equals(bloqueado)){
                messageBodyDetails.put(messageReceiverRef + "/" + messagePushID, messageTextBody);

            }

            RootRef.updateChildren(messageBodyDetails)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            if (task.isSuccessful())
                            {
                                // This callback runs after the code below has already cut
                                // messageText to 24 characters, so lM and the notification get the
                                // shortened text; an empty text becomes "Foto".
                                userCard.setlM(!"".equals(messageText) ? messageText : "Foto");
                                userCard.setlMTM(saveCurrentTimeInMillis);

                                Toast.makeText(ChatActivity.this, R.string.message_sent_successfully, Toast.LENGTH_SHORT).show();
                                sendNotification(messageReceiverID, usuarioServidor.getUsername(), !"".equals(messageText) ? messageText : "Foto");
                                MessageInputText.setText("");
                            }

                            else
                            {
                                Toast.makeText(ChatActivity.this, R.string.Error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            // Summaries keep at most 24 characters plus "...": a 30-character text becomes its
            // first 24 characters followed by "...". The message body above keeps the full text.
            if(messageText.length() > 24) {
                messageText = messageText.substring(0, 24) + "...";
            }


            if(!"si".equals(bloqueado)) {
                // Counts up from the contact's last-read value; while the contact has the chat
                // open, their summary listener resets cMNL to 0 and the listener here copies that
                // back.
                countMessagesNoLu++;
                Map messageTextBodyContactYou = new HashMap();
                messageTextBodyContactYou.put("lM", messageText);
                messageTextBodyContactYou.put("im", url);
                messageTextBodyContactYou.put("lMTM", saveCurrentTimeInMillis);
                messageTextBodyContactYou.put("idDb", usuarioServidor.getIdBd());
                messageTextBodyContactYou.put("uI", messageSenderID);
                messageTextBodyContactYou.put("name", usuarioServidor.getUsername());
                messageTextBodyContactYou.put("sex", usuarioServidor.getSex());
                messageTextBodyContactYou.put("pIU", usuarioServidor.getProfileImageUrl());
                messageTextBodyContactYou.put("mID", messagePushID);
                messageTextBodyContactYou.put("se", false);
                messageTextBodyContactYou.put("cMNL", countMessagesNoLu);
                RootRef.child("Message").child(messageReceiverID).child(messageSenderID).updateChildren(messageTextBodyContactYou);
            }

            // This user's summary is written even when the contact has blocked them and carries
            // the contact's profile. idDb is left empty, and mL stays false until the contact's
            // open chat sets it true again.
            Map messageTextBodyContactNotYou = new HashMap();
            messageTextBodyContactNotYou.put("lM", messageText);
            messageTextBodyContactNotYou.put("im", url);
            messageTextBodyContactNotYou.put("mL", false);
            messageTextBodyContactNotYou.put("lMTM", saveCurrentTimeInMillis);
            messageTextBodyContactNotYou.put("idDb", "");
            messageTextBodyContactNotYou.put("uI", messageReceiverID);
            messageTextBodyContactNotYou.put("name", messageReceiverName);
            messageTextBodyContactNotYou.put("sex", messageReceiverSexe);
            messageTextBodyContactNotYou.put("pIU", messageReceiverImage);
            messageTextBodyContactNotYou.put("mID", messagePushID);
            messageTextBodyContactNotYou.put("se", true);
            RootRef.child("Message").child(messageSenderID).child(messageReceiverID).updateChildren(messageTextBodyContactNotYou);

        }
    }


    /**
     * Leaving the screen removes users/<self>, which the contact's DisplayLastSeen shows as
     * offline.
     */
    @Override
    protected void onPause() {
        super.onPause();


        if (userId != null) {
            RootRef.child("users").child(userId).removeValue();
        }
    }

    /**
     * Marks this user online with "oui" and posts the user's Firebase id and database id to a
     * server endpoint; the response is ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (userId != null) {

           RootRef.child("users").child(userId).setValue("oui");

            AndroidNetworking.initialize(getApplicationContext());
            AndroidNetworking.post("https://api.example/seriousRelationship/insererdate.php")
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
     * Releases the Facebook interstitial if onCreate created one and removes the presence listener
     * added in onCreate; the listeners added in onStart are removed in onStop.
     */
    @Override
    protected void onDestroy() {
        if(interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
        usersReference.removeEventListener(usersReferenceListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        messagesReference.removeEventListener(messagesReferenceListener);
        mensajesSenderReceiverReference.removeEventListener(mensajesSenderReceiverReferenceListener);
        mensajesReceiverSenderReference.removeEventListener(mensajesReceiverSenderReferenceListener);
    }


    /**
     * Offers two choices, camera (0) or gallery (1); copyOf keeps the first two entries of
     * photo_item and pads with null if it has fewer. Both start an activity whose result
     * onActivityResult handles.
     */
    private void proceedAfterPermission() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_option);
        String[] items1 = getResources().getStringArray(R.array.photo_item);
        items1 = Arrays.copyOf(items1, 2);
        builder.setSingleChoiceItems(items1, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                }
                else if (item == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getApplicationContext().getResources().getString(R.string.select_file)), SELECT_FILE);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancelar, null);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Coming back from the app settings reopens the chooser only if the camera permission is now
     * granted; a successful camera or gallery result then fills bitmap1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            }
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(intent);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(intent);
        }

        // The preview shows only while a picked image is attached (not after a cancelled pick).
        findViewById(R.id.ll_attachment_preview_container).setVisibility(bitmap1 != null ? View.VISIBLE : View.GONE);

    }

    /**
     * Takes the thumbnail from the "data" extra, writes a quality-90 JPEG copy named by the
     * current milliseconds to the root of external storage, and shows it. A write failure is only
     * logged, and the bitmap is still used.
     */
    private void onCaptureImageResult(Intent data) {

        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");
        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageView.setImageBitmap(bitmap);

        if(numeroImage == 1) {
            bitmap1 = bitmap;
        }
    }


    /**
     * A null intent or a failed decode leaves bm null, which clears the image view and, for the
     * attachment slot, bitmap1, so onActivityResult hides the preview.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm = null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.Error, Toast.LENGTH_SHORT).show();
            }
        }

        imageView.setImageBitmap(bm);
        if(numeroImage == 1) {
            bitmap1 = bm;
        }
    }

    /**
     * Compresses to JPEG at quality 20, uploads under
     * profiImagseriousRelationship/chat/<filename>, then fetches the download URL and sends it as
     * the message image. A failed upload closes the chat; a null bm does nothing.
     */
    private void savePhoto(Bitmap bm1, final String filename){

        if(bm1 !=null) {

            StorageReference mStorage = FirebaseStorage.getInstance().getReference().child("profiImagseriousRelationship").child("chat");
            StorageReference filepath = mStorage.child("" + filename);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm1.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = filepath.putBytes(data);

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {

                    finish();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                    if (taskSnapshot.getMetadata() != null && taskSnapshot.getMetadata().getReference() != null) {
                        Task<Uri> result = taskSnapshot.getStorage().getDownloadUrl();

                        result.addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                String imageUrl = uri.toString();
                                if (imageUrl != null) {
                                    SendMessage(imageUrl);
                                    // Cleared only after SendMessage, so the empty-message check
                                    // there still sees an attachment.
                                    bitmap1 = null;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Registers a listener with empty callbacks and starts loading; the ad is shown only from the
     * toolbar's back navigation.
     */
    private void ironSourceInterstitial() {

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {}

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) { }

            @Override
            public void onInterstitialAdOpened() { }

            @Override
            public void onInterstitialAdClosed() { }

            @Override
            public void onInterstitialAdShowSucceeded() { }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) { }

            @Override
            public void onInterstitialAdClicked() {}


        });

        IronSource.loadInterstitial();
    }

}
