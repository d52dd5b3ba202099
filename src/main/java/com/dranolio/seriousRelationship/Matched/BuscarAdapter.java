/*
 * Binds the activity's card list to grid cells. Most positions show a profile photo, a name and a
 * one-line age, city and country summary, while every ninth position gets a separate ad layout
 * with no data bound. The adapter keeps the caller's list object itself, so it sees the activity's
 * additions and filtering once notifyDataSetChanged is called. Tapping a card's photo, name or
 * summary opens PerfilCheckinMatched with that card as the classUser extra.
 */
package com.dranolio.seriousRelationship.Matched;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.Cartas;

import java.util.List;

public class BuscarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int DEFAULT_VIEW_TYPE = 1;
    private static final int NATIVE_AD_VIEW_TYPE = 2;

    private Context mContext;
    private List<Cartas> data;
    private int resourceId;

    public BuscarAdapter(Context context, int resource, List<Cartas> objects) {
        this.data = objects;
        this.resourceId = resource;
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 8, 17, 26, ... (0-based) get the ad type. This mirrors the span lookup in
        // BuscarActivity, which makes those positions full width.
        if((position+1)%9==0){
            return NATIVE_AD_VIEW_TYPE;
        }else{
            return DEFAULT_VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DEFAULT_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
            return new ItemViewHolder(view);
        }else if(viewType == NATIVE_AD_VIEW_TYPE){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad, parent, false);
            return new AdViewHolder(view);
        }
        // Not reached for the two types that getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only card cells are bound; ad cells keep their inflated layout as is.
        if (holder.getItemViewType() == DEFAULT_VIEW_TYPE) {

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final Cartas card = data.get(position);

            String profile_url = card.getpIU();

            // A null or empty URL falls back to a bundled picture chosen by sex: "F" gets the
            // woman image, and any other value gets the man image.
            if (profile_url != null && profile_url.length() > 0) {

                Glide.with(mContext).load(profile_url).into(itemViewHolder.imgCard);

            } else {

                if ("F".equals(card.getSex())) {
                    Glide.with(mContext).load(R.drawable.default_woman).into(itemViewHolder.imgCard);
                } else {
                    Glide.with(mContext).load(R.drawable.default_man).into(itemViewHolder.imgCard);
                }

            }

            itemViewHolder.tvNombre.setText(card.getName());

            String ageVillePayesLigne = "";
            if (!"".equals(card.getAge())) {
                ageVillePayesLigne = ageVillePayesLigne + card.getAge();
            }

            if (card.getVille().length() > 0) {
                ageVillePayesLigne = ageVillePayesLigne + ", " + card.getVille();
            }

            if (card.getPaysCode().length() > 0) {
                // The country name is a string resource whose name is the upper-cased country
                // code, looked up by name at runtime.
                ageVillePayesLigne = ageVillePayesLigne + ", " + mContext.getString(mContext.getResources().getIdentifier(card.getPaysCode().toUpperCase(), "string", mContext.getPackageName()));
            }

            // The line is cut to 24 characters plus "...". For example, "34, Montpellier, France"
            // (23 characters) is shown whole, while "34, Saint-Etienne, France" (25) becomes "34,
            // Saint-Etienne, Franc...".
            if (ageVillePayesLigne.length() > 24) {
                ageVillePayesLigne = ageVillePayesLigne.substring(0, 24) + "...";
            }
            itemViewHolder.tvAgeVillePayesLigne.setText(ageVillePayesLigne);

            // Listeners are set again on every bind and replace those of the holder's previous
            // card, so a recycled cell opens the card it now shows.
            itemViewHolder.imgCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkClickedItem(card);
                }
            });

            itemViewHolder.tvNombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkClickedItem(card);
                }
            });

            itemViewHolder.tvAgeVillePayesLigne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkClickedItem(card);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Keeps the three child views found in the item layout, so binding does not search the view
     * tree each time.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView imgCard;
        TextView tvNombre, tvAgeVillePayesLigne;

        public ItemViewHolder(View itemView) {
            super(itemView);

            imgCard = itemView.findViewById(R.id.img_card);
            tvNombre = itemView.findViewById(R.id.tv_nombre);
            tvAgeVillePayesLigne = itemView.findViewById(R.id.tv_age_ville_payes_ligne);

        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Starts the profile screen from the adapter's context, which BuscarActivity passes as itself.
     */
    private void checkClickedItem(Cartas cartas) {
        Intent intent = new Intent(mContext, PerfilCheckinMatched.class);
        intent.putExtra("classUser", cartas);
        mContext.startActivity(intent);
    }

}
