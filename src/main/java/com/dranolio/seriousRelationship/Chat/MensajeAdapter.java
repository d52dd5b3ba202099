/*
 * Binds a chat's message list, which the caller owns and which is read in place, to rows from
 * custom_messages_layout, and groups those rows under sticky date headers. A row's side, bubble
 * background and read mark depend on whether the message's sender id equals the uid captured at
 * construction. Header grouping and header text both parse each message's tm as epoch millis, so
 * every message needs a numeric tm. The read mark counts later own messages, so a change to the
 * list or to ChatActivity.countMessagesNoLu only shows once the affected rows are bound again.
 */
package com.dranolio.seriousRelationship.Chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Mensajes;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The messages of a chat, with a sticky header for each day. The user's own messages are on the
 * right and show whether they were read: the last ChatActivity.countMessagesNoLu of them are not.
 */
public class MensajeAdapter extends RecyclerView.Adapter<MensajeAdapter.MessageViewHolder>
        implements StickyRecyclerHeadersAdapter<MensajeAdapter.HeaderViewHolder> {

    private Context mContext;
    private List<Mensajes> userMessagesList;
    /**
     * Uid of the user signed in when the adapter was built. A user must be signed in at that
     * point, because getCurrentUser() returns null otherwise, and a later change of user is not
     * picked up.
     */
    private String messageSenderId;

    public MensajeAdapter(Context context, List<Mensajes> userMessagesList) {
        this.mContext = context;
        this.userMessagesList = userMessagesList;
        this.messageSenderId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout messageBubble;
        TextView messageText, messageStatus;
        ImageView messageImage;

        public MessageViewHolder(View itemView) {
            super(itemView);
            messageBubble = itemView.findViewById(R.id.message_bubble);
            messageText = itemView.findViewById(R.id.message_text);
            messageImage = itemView.findViewById(R.id.message_image);
            messageStatus = itemView.findViewById(R.id.message_status);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerDate;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerDate = itemView.findViewById(R.id.header_date);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_messages_layout, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Mensajes mensajes = userMessagesList.get(position);
        boolean mine = messageSenderId.equals(mensajes.getFr());

        // Rows are recycled, so every view that depends on the message is set in both branches; if
        // one branch were left out, a row could keep a previous message's image or status.
        holder.messageBubble.setGravity(mine ? Gravity.END : Gravity.START);
        holder.messageText.setBackgroundResource(mine ? R.drawable.sender_messages_layout : R.drawable.receiver_messages_layout);
        holder.messageText.setText(mensajes.getMe());
        // The text view is hidden when the text is empty, as for a message that carries only an
        // image.
        holder.messageText.setVisibility(mensajes.getMe().length() > 0 ? View.VISIBLE : View.GONE);
        // The image is shown only for a non-null, non-empty URL. Picasso loads it asynchronously
        // into the recycled view.
        if (mensajes.getIm() != null && mensajes.getIm().length() > 0) {
            holder.messageImage.setVisibility(View.VISIBLE);
            Picasso.get().load(mensajes.getIm()).into(holder.messageImage);
        } else {
            holder.messageImage.setVisibility(View.GONE);
        }

        // Example with countMessagesNoLu = 2 and own messages at positions 3, 5 and 8: position 8
        // has 0 own messages after it and position 5 has 1, both below 2, so both are unread;
        // position 3 has 2, so it is read. Messages from the other user are not counted.
        if (mine) {
            // Own messages after this one; the last countMessagesNoLu own messages are unread.
            int ownAfter = 0;
            for (int i = position + 1; i < userMessagesList.size(); i++) {
                if (messageSenderId.equals(userMessagesList.get(i).getFr())) {
                    ownAfter++;
                }
            }
            holder.messageStatus.setVisibility(View.VISIBLE);
            holder.messageStatus.setText(ownAfter < ChatActivity.countMessagesNoLu ? R.string.no_leido : R.string.leido);
        } else {
            holder.messageStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return userMessagesList.size();
    }

    /**
     * The day of the message, so that messages of one day share a header.
     */
    @Override
    public long getHeaderId(int position) {
        // The key is year * 1000 + day of year in the device's default time zone, so day 45 of
        // year Y gives Y*1000 + 45. Day of year is at most 366, so keys from different years never
        // collide, and later days always get larger keys.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(userMessagesList.get(position).getTm()));
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_fecha, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        // The header shows the default locale's medium date style for the message at the given
        // position. Any message in the group gives the same day, since getHeaderId groups messages
        // by that day.
        Date date = new Date(Long.parseLong(userMessagesList.get(position).getTm()));
        holder.headerDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
    }
}
