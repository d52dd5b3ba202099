package com.dranolio.seriousRelationship.Main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Cartas;

import java.util.List;

/**
 * The cards of the swipe deck. The list is the activity's own, changed in place.
 */
public class FotoAdapter extends ArrayAdapter<Cartas> {
    private int resourceId;

    public FotoAdapter(Context context, int resource, List<Cartas> objects) {
        super(context, resource, objects);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cartas card = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.image);
        TextView name = convertView.findViewById(R.id.name);
        TextView ageVille = convertView.findViewById(R.id.age_ville);

        // Without a photo, the placeholder is chosen by sex, as in the search grid.
        if (card.getpIU() != null && card.getpIU().length() > 0) {
            Glide.with(getContext()).load(card.getpIU()).into(image);
        } else if ("F".equals(card.getSex())) {
            Glide.with(getContext()).load(R.drawable.default_woman).into(image);
        } else {
            Glide.with(getContext()).load(R.drawable.default_man).into(image);
        }
        name.setText(card.getName());
        ageVille.setText(card.getAge() + ", " + card.getVille());
        // The swipe indicators are hidden until onScroll fades them in.
        convertView.findViewById(R.id.item_swipe_right_indicator).setAlpha(0);
        convertView.findViewById(R.id.item_swipe_left_indicator).setAlpha(0);
        return convertView;
    }
}
