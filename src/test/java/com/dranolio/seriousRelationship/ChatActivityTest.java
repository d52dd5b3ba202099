/*
 * Drives ChatActivity against the Firebase Realtime Database and the backend's recorded requests.
 * open stores the signed-in user's profile as JSON under the prefs key the app reads, signs in and
 * launches the chat with the contact as the "classUser" extra. message writes one message under
 * Mensajes/<owner>/<contact>/<id>, and get reads a path back by listening once. Per-pair data sits
 * under Message/<owner>/<other> (cMNL, lM, name, mL, blq) and presence under users/<uid>; each
 * test seeds these paths, acts on the screen and reads them back.
 */
package com.dranolio.seriousRelationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.seriousRelationship.Chat.ChatActivity;
import com.dranolio.seriousRelationship.Chat.MensajeAdapter;
import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.dranolio.seriousRelationship.Utils.UsuarioServidor;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestSupport {
    /**
     * Message times are built as offsets from T0, in minutes or in whole days.
     */
    private static final long T0 = 1710064800000L; // 2024-03-10 10:00 UTC

    @Before
    public void startPicasso() {
        // Android creates the manifest's providers at start; Robolectric only when first acquired.
        context.getContentResolver().acquireContentProviderClient(context.getPackageName() + ".com.squareup.picasso").close();
    }

    /**
     * Only uid, database id, name and sex are set; every other field keeps the Cartas default.
     */
    private static Cartas card(String uid, String id, String name, String sex) {
        Cartas c = new Cartas();
        c.setuI(uid);
        c.setIdBd(id);
        c.setName(name);
        c.setSex(sex);
        return c;
    }

    private final Cartas ana = card("ana", "1", "Ana", "F"), pablo = card("pablo", "2", "Pablo", "H");

    /** Signs in as me (profile in prefs as the app keeps it) and opens the chat as the app does. */
    private ActivityController<ChatActivity> open(Cartas me, Cartas contact) {
        // The stored profile carries only these four fields, serialised with Gson as the app reads
        // it.
        UsuarioServidor u = new UsuarioServidor();
        u.setUser_id(me.getuI());
        u.setIdBd(me.getIdBd());
        u.setUsername(me.getName());
        u.setSex(me.getSex());
        context.getSharedPreferences("MySharedPref", 0).edit()
                .putString("usuarioServidor_seriousRelationship", new Gson().toJson(u)).commit();
        signIn(me.getuI());
        Intent i = new Intent(context, ChatActivity.class).putExtra("classUser", contact);
        // setup() runs through resume, so listeners, presence and read marks are already in place
        // when open returns.
        return Robolectric.buildActivity(ChatActivity.class, i).setup();
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    private static Object get(String path) {
        // A one-element array lets the anonymous listener hand its value out.
        final Object[] v = new Object[1];
        ValueEventListener l = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        };
        // The listener is removed right after it is added, so get returns only what was delivered
        // during the add call; a value delivered later leaves it returning null.
        ref(path).addValueEventListener(l);
        ref(path).removeEventListener(l);
        return v[0];
    }

    private static int count(String path) {
        Object v = get(path);
        // Counts a node's children; an absent node gives 0, and a leaf value would throw
        // ClassCastException.
        return v == null ? 0 : ((Map<?, ?>) v).size();
    }

    private static void message(String box, String id, String fr, String text, long tm) {
        Map<String, Object> m = new HashMap<>();
        m.put("me", text);
        m.put("fr", fr);
        m.put("mID", id);
        // tm is stored as a string of epoch milliseconds, for example T0 + 60000 becomes
        // "1710064860000".
        m.put("tm", String.valueOf(tm));
        // setValue replaces the whole node, so writing a message again with the same id overwrites
        // it.
        ref("Mensajes/" + box + "/" + id).setValue(m);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.private_messages_list_of_users);
    }

    /** The row the adapter binds for position pos. */
    @SuppressWarnings("unchecked")
    private static View row(Activity a, int pos) {
        RecyclerView rv = list(a);
        // Every row is created with view type 0 and bound directly through the adapter, so
        // positions that are not laid out can still be read.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, pos);
        return h.itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void send(Activity a, String text) {
        ((TextView) a.findViewById(R.id.input_message)).setText(text);
        a.findViewById(R.id.send_message_btn).performClick();
        // Idling lets the main-thread callbacks of the click run before the test reads the result.
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void openShowsContactNameAndPresence() {
        playInstall();
        ChatActivity a = open(ana, pablo).get();
        assertEquals("Pablo", text(a, R.id.custom_profile_name));
        assertEquals(a.getString(R.string.offline), text(a, R.id.custom_user_last_seen));
        // Presence is followed live: writing "oui" switches the label to online and removing the
        // node switches it back, without reopening.
        ref("users/pablo").setValue("oui");
        assertEquals(a.getString(R.string.online), text(a, R.id.custom_user_last_seen));
        ref("users/pablo").removeValue();
        assertEquals(a.getString(R.string.offline), text(a, R.id.custom_user_last_seen));
    }

    @Test
    public void showsLast50SortedWithDayHeadersAndFollowsLiveChanges() {
        playInstall();
        // Builds 51 messages m00 to m50; message i is at T0 + (50 - i) minutes, so m50 is the
        // oldest and m00 the newest.
        for (int i = 0; i <= 50; i++) { // keys in push order, times the other way round
            message("ana/pablo", String.format("m%02d", i), i % 2 == 0 ? "ana" : "pablo", "t" + i, T0 + (50 - i) * 60000L);
        }
        ChatActivity a = open(ana, pablo).get();
        MensajeAdapter ad = (MensajeAdapter) list(a).getAdapter();
        // Only 50 of 51 show: the last 50 keys, m01 to m50, are kept and m00 is dropped although
        // its time is the newest; rows then sort oldest first, so t50 at T0 is row 0 and t1 at T0
        // + 49 min is row 49.
        assertEquals(50, ad.getItemCount());
        assertEquals("t50", text(row(a, 0), R.id.message_text));
        assertEquals("t1", text(row(a, 49), R.id.message_text));

        // A message one day before T0 sorts to row 0 and gets its own day header, while rows 1 and
        // 2 fall on the same day and share one.
        message("ana/pablo", "m99", "pablo", "ayer", T0 - 86400000L);
        assertEquals("ayer", text(row(a, 0), R.id.message_text));
        assertNotEquals(ad.getHeaderId(0), ad.getHeaderId(1));
        assertEquals(ad.getHeaderId(1), ad.getHeaderId(2));

        // Changing one field of m50 updates its row in place; it is row 1 now that "ayer" sorts
        // before it.
        ref("Mensajes/ana/pablo/m50/me").setValue("editado");
        assertEquals("editado", text(row(a, 1), R.id.message_text));
        // Removing m99 drops its row, the count returns to 50 and the edited m50 is row 0 again.
        ref("Mensajes/ana/pablo/m99").removeValue();
        assertEquals(50, ad.getItemCount());
        assertEquals("editado", text(row(a, 0), R.id.message_text));
    }

    @Test
    public void sendTextWritesBothSidesCountsUnreadAndPushes() throws Exception {
        playInstall();
        // The contact's unread count starts at 2, so the send must raise it to 3.
        ref("Message/pablo/ana/cMNL").setValue(2);
        ChatActivity a = open(ana, pablo).get();

        // An empty message sends nothing, only a toast, and Mensajes stays absent.
        send(a, "");
        assertEquals(a.getString(R.string.first_write_your_message), ShadowToast.getTextOfLatestToast());
        assertNull(get("Mensajes"));

        send(a, "Hola Pablo, ¿qué tal el viaje a Sevilla?");
        // The message is written under both owners' paths with identical content, its id included.
        Map<?, ?> mine = (Map<?, ?>) get("Mensajes/ana/pablo"), theirs = (Map<?, ?>) get("Mensajes/pablo/ana");
        assertEquals(1, mine.size());
        assertEquals(mine, theirs);
        Map<?, ?> m = (Map<?, ?>) mine.values().iterator().next();
        assertEquals("Hola Pablo, ¿qué tal el viaje a Sevilla?", m.get("me"));
        assertEquals("ana", m.get("fr"));
        assertEquals("pablo", m.get("to"));
        // lM keeps the first 24 characters, "Hola Pablo, ¿qué tal el ", followed by "..."; name
        // holds the sender's username and the sender's own mL is set to false.
        assertEquals(3L, get("Message/pablo/ana/cMNL"));
        assertEquals("Hola Pablo, ¿qué tal el ...", get("Message/pablo/ana/lM"));
        assertEquals("Ana", get("Message/pablo/ana/name"));
        assertEquals(false, get("Message/ana/pablo/mL"));
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("", text(a, R.id.input_message));

        // The push request names the recipient's user_id, and the pushed payload carries the
        // sender's name as "prenom".
        waitFor(() -> backend.requests("send_fcm.php").size() == 1);
        assertEquals("pablo", backend.requests("send_fcm.php").get(0).get("user_id"));
        assertEquals("Ana", backend.pushes().get(0).get("prenom"));

        // A message is stamped when sent: one sent after the contact's reply sorts after it.
        message("ana/pablo", "-p1", "pablo", "Muy bien", System.currentTimeMillis());
        // The 5 ms pause makes the next send's time strictly later than the reply stamped just
        // above, so it sorts to row 2.
        Thread.sleep(5);
        send(a, "Me alegro");
        assertEquals("Me alegro", text(row(a, 2), R.id.message_text));
    }

    @Test
    public void sendPhotoFromGalleryUploadsItAndRemovedPreviewSendsNothing() throws Exception {
        playInstall();
        ChatActivity a = open(ana, pablo).get();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        View preview = a.findViewById(R.id.ll_attachment_preview_container);

        // Picking shows the preview; removing it hides the preview and discards the image, so an
        // empty send still only shows the toast.
        pickFromGallery(a, uri);
        assertEquals(View.VISIBLE, preview.getVisibility());
        a.findViewById(R.id.remove_image).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        send(a, "");
        assertEquals(a.getString(R.string.first_write_your_message), ShadowToast.getTextOfLatestToast());
        assertNull(get("Mensajes"));

        pickFromGallery(a, uri);
        // With a picked image, empty text is enough to send; the preview is hidden afterwards.
        send(a, "");
        assertEquals(View.GONE, preview.getVisibility());
        Map<?, ?> mine = (Map<?, ?>) get("Mensajes/ana/pablo");
        assertEquals(1, mine.size());
        Map<?, ?> m = (Map<?, ?>) mine.values().iterator().next();
        String url = (String) m.get("im");
        // im holds a file: URL whose file has content, the three bytes registered for the picked
        // uri.
        assertTrue(url, url.startsWith("file:"));
        File stored = new File(Uri.parse(url).getPath());
        assertTrue(stored.length() > 0);
        // The recipient's copy, found under the same mID, must equal the sender's.
        assertEquals(m, ((Map<?, ?>) get("Mensajes/pablo/ana")).get(m.get("mID")));
        waitFor(() -> backend.requests("send_fcm.php").size() == 1);
    }

    private static void pickFromGallery(ChatActivity a, Uri uri) {
        // Gives the uri three bytes of content so reading the picked image succeeds.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        a.findViewById(R.id.file_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void openingMarksReadAndOwnMessagesShowReadState() {
        playInstall();
        // Two own messages around one from the contact, so read states can be seen on rows 0 and 2
        // with row 1 as a contrast.
        message("ana/pablo", "a1", "ana", "hola", T0);
        message("ana/pablo", "p1", "pablo", "buenas", T0 + 1000);
        message("ana/pablo", "a2", "ana", "¿cenamos?", T0 + 2000);
        ref("Message/ana/pablo/cMNL").setValue(4);
        ref("Message/pablo/ana/cMNL").setValue(1);
        ref("Message/pablo/ana/mL").setValue(false);
        ActivityController<ChatActivity> c = open(ana, pablo);
        ChatActivity a = c.get();

        // Opening resets the user's own cMNL to 0 and sets the contact's mL to true.
        assertEquals(0L, get("Message/ana/pablo/cMNL"));
        assertEquals(true, get("Message/pablo/ana/mL"));
        // Own messages follow the contact's cMNL of 1: the latest own message (row 2) shows
        // no_leido, the earlier one leido, and the contact's row shows no status.
        assertEquals(a.getString(R.string.leido), text(row(a, 0), R.id.message_status));
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.message_status).getVisibility());
        assertEquals(a.getString(R.string.no_leido), text(row(a, 2), R.id.message_status));

        ref("Message/pablo/ana/cMNL").setValue(0); // pablo opens the chat
        assertEquals(a.getString(R.string.leido), text(row(a, 2), R.id.message_status));

        // stopped and started again (a photo pick's round trip), then left: pablo's next message stays unread
        c.pause().stop().restart().resume();
        // The restart must not load the messages a second time: the list stays at 3 rows.
        assertEquals(3, list(a).getAdapter().getItemCount());
        c.pause().stop().destroy();
        // Once destroyed, the screen no longer resets these values, so the writes below are read
        // back unchanged.
        ref("Message/pablo/ana/mL").setValue(false);
        ref("Message/ana/pablo/cMNL").setValue(1);
        assertEquals(1L, get("Message/ana/pablo/cMNL"));
        assertEquals(false, get("Message/pablo/ana/mL"));
    }

    @Test
    public void emptyChatClearsOnlyOwnSide() {
        playInstall();
        message("ana/pablo", "a1", "ana", "hola", T0);
        message("pablo/ana", "a1", "ana", "hola", T0);
        ChatActivity a = open(ana, pablo).get();
        assertEquals(1, list(a).getAdapter().getItemCount());

        // clickMenuItem returns true only when the menu holds the item and it was handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_vaciar));
        confirm();
        assertEquals(0, list(a).getAdapter().getItemCount());
        // Only the user's own copy is removed; the contact's copy keeps its one message.
        assertNull(get("Mensajes/ana/pablo"));
        assertEquals(1, count("Mensajes/pablo/ana"));
    }

    @Test
    public void blockReportsRemovesMessagesAndStopsDelivery() {
        playInstall();
        message("ana/pablo", "p1", "pablo", "hola", T0);
        ChatActivity a = open(ana, pablo).get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_bloquear));
        confirm();
        // Blocking finishes the screen, removes the user's own messages, sets blq to "si" and
        // reports with "b" and both users' uid and database id.
        assertTrue(a.isFinishing());
        assertNull(get("Mensajes/ana/pablo"));
        assertEquals("si", get("Message/ana/pablo/blq"));
        waitFor(() -> backend.requests("insert_reportar_bloquear_contacto.php").size() == 1);
        Map<String, String> r = backend.requests("insert_reportar_bloquear_contacto.php").get(0);
        assertEquals("b", r.get("reportar_bloquear"));
        assertEquals("ana|1|pablo|2", r.get("currentUID") + "|" + r.get("currentUIDBd") + "|" + r.get("userId") + "|" + r.get("userIdBd"));

        // A message from the blocked contact lands only in their own box; the blocker gets no
        // message and no lM.
        ChatActivity b = open(pablo, ana).get();
        send(b, "¿por qué?");
        assertEquals(1, count("Mensajes/pablo/ana"));
        assertNull(get("Mensajes/ana/pablo"));
        assertNull(get("Message/ana/pablo/lM"));
    }

    @Test
    public void blockByOneContactDoesNotStopMessagesToAnother() {
        playInstall();
        ref("Message/lucia/ana/blq").setValue("si"); // lucia blocked ana and has 5 unread
        ref("Message/lucia/ana/cMNL").setValue(5);
        // The chat with the blocker is opened and destroyed first, so a blq seen there must not
        // carry over to the next chat.
        open(ana, card("lucia", "3", "Lucía", "F")).pause().stop().destroy();

        ChatActivity a = open(ana, pablo).get();
        send(a, "hola");
        assertEquals(1, count("Mensajes/pablo/ana"));
        // The new contact's cMNL starts absent and becomes 1.
        assertEquals(1L, get("Message/pablo/ana/cMNL"));
    }

    @Test
    public void presenceWhileResumed() {
        playInstall();
        ActivityController<ChatActivity> c = open(ana, pablo);
        // While resumed, users/ana is "oui" and insererdate.php gets the database id "1"; pause
        // removes the presence node and resume writes it again.
        assertEquals("oui", get("users/ana"));
        waitFor(() -> backend.requests("insererdate.php").size() == 1);
        assertEquals("1", backend.requests("insererdate.php").get(0).get("id"));
        c.pause();
        assertNull(get("users/ana"));
        c.resume();
        assertEquals("oui", get("users/ana"));
    }

    @Test
    public void interstitialOnlyForPlayInstallsAndNotAgainWithinMargin() {
        SharedPreferences ads = context.getSharedPreferences("MySharedPrefAdmobAdsFacebook", 0);
        ads.edit().putString("codeInterstitialAdFacebook", "fb-inter").putString("appKeyIronSource", "").commit();
        ChatActivity a = open(ana, pablo).get();
        // Without a Play install Login is started and no interstitial time is stored.
        assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ads.contains("millisInterstitial"));

        playInstall();
        long before = System.currentTimeMillis();
        // The first open of a Play install stores the time of the interstitial; an immediate
        // second open falls within the margin and leaves that time unchanged.
        open(ana, pablo);
        long stamp = ads.getLong("millisInterstitial", 0);
        assertTrue(stamp >= before);
        open(ana, pablo);
        assertEquals(stamp, ads.getLong("millisInterstitial", 0));

        // Without a Facebook code, the ironSource interstitial (default key) is asked for instead.
        ads.edit().remove("codeInterstitialAdFacebook").remove("appKeyIronSource").putLong("millisInterstitial", 0).commit();
        open(ana, pablo);
        assertTrue(ads.getLong("millisInterstitial", 0) >= before);
    }
}
