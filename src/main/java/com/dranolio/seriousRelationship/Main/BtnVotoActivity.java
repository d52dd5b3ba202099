/*
 * Shows one full-screen vote confirmation. The mark image comes from the subclass's constructor
 * argument and the photo from the launching intent, and a tap anywhere on the root layout closes
 * the screen.
 */
package com.dranolio.seriousRelationship.Main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dranolio.seriousRelationship.R;

/**
 * Shows the voted card's photo (extras "imageUrl" and "sexe") under a like or dislike mark, and
 * closes when tapped.
 */
public abstract class BtnVotoActivity extends AppCompatActivity {
    private final int markResource;

    /**
     * Android creates activities through a no-argument constructor, so each subclass must pass its
     * mark drawable from its own no-argument constructor.
     */
    protected BtnVotoActivity(int markResource) {
        this.markResource = markResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btn_voto);

        String imageUrl = getIntent().getStringExtra("imageUrl");
        ImageView photo = findViewById(R.id.photo);
        // The photo is chosen in this order: a non-empty imageUrl first; otherwise sexe "F" picks
        // default_woman, and any other value, including a missing extra, picks default_man.
        if (imageUrl != null && imageUrl.length() > 0) {
            Glide.with(this).load(imageUrl).into(photo);
        } else if ("F".equals(getIntent().getStringExtra("sexe"))) {
            Glide.with(this).load(R.drawable.default_woman).into(photo);
        } else {
            Glide.with(this).load(R.drawable.default_man).into(photo);
        }
        ((ImageView) findViewById(R.id.mark)).setImageResource(markResource);

        findViewById(R.id.btn_voto_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
