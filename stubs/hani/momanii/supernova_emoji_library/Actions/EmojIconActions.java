// Stand-in for SuperNova-Emoji's EmojIconActions: the emoji button toggles a small popup row of
// emoji; tapping one inserts it at the cursor of the focused field (else the main one).
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    // grinning face, tears of joy, heart eyes, wink, thumbs up, red heart
    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09",
            "\uD83D\uDC4D", "\u2764\uFE0F"};
    private final Context context;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private final List<EmojiconEditText> fields = new ArrayList<EmojiconEditText>();
    private PopupWindow popup;

    /**
     * rootView is ignored here; the library anchors its full emoji keyboard popup to that view,
     * but this stub drops a row of six emoji below the button.
     */
    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    public void addEmojiconEditTextList(EmojiconEditText... editTexts) {
        fields.addAll(Arrays.asList(editTexts));
    }

    public void ShowEmojIcon() {
        // The library's toggle also swaps the button's icon between a smiley and a keyboard; this
        // one only shows or dismisses the row.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                } else {
                    showPanel();
                }
            }
        });
    }

    public void closeEmojIcon() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void showPanel() {
        if (popup == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (final String emoji : EMOJI) {
                TextView item = new TextView(context);
                item.setText(emoji);
                item.setTextSize(24);
                item.setPadding(12, 12, 12, 12);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        insert(emoji);
                    }
                });
                row.addView(item);
            }
            popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popup.showAsDropDown(emojiButton);
    }

    private void insert(String emoji) {
        EmojiconEditText target = editText;
        for (EmojiconEditText field : fields) {
            if (field.hasFocus()) {
                target = field;
            }
        }
        Editable text = target.getText();
        int start = Math.max(target.getSelectionStart(), 0);
        int end = Math.max(target.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
        target.setSelection(Math.min(start, end) + emoji.length());
    }
}
