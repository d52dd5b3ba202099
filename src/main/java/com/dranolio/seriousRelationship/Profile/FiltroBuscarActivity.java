/*
 * Loads the saved criteria from shared preferences as Gson JSON and fills the form with them. On
 * save it builds a new CriteriosBuscar from the form alone and writes it back under the same key.
 * The form views are looked up once in onCreate and read again in guardarCriterios. Sex is stored
 * as "H", "F" or an empty string, mapped to and from the three radio buttons.
 */
package com.dranolio.seriousRelationship.Profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dranolio.seriousRelationship.Matched.BuscarActivity;
import com.dranolio.seriousRelationship.R;
import com.dranolio.seriousRelationship.Utils.CriteriosBuscar;
import com.google.gson.Gson;

/**
 * Edits the search criteria that the deck and the search grid send. Opened from the search screen
 * (extra "orig" = "busc") it reopens that screen afresh after saving.
 */
public class FiltroBuscarActivity extends AppCompatActivity {
    private SharedPreferences mPrefs;
    private Gson gson;
    private RadioGroup rgSexe;
    private EditText paysCode, maxDistance, minAge, maxAge, minHauteur, maxHauteur, minPoids, maxPoids;
    private CheckBox cbPhotos, cbSansEnfants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtro_buscar);

        rgSexe = findViewById(R.id.rg_sexe);
        paysCode = findViewById(R.id.et_pays_code);
        maxDistance = findViewById(R.id.et_max_distance);
        minAge = findViewById(R.id.et_min_age);
        maxAge = findViewById(R.id.et_max_age);
        minHauteur = findViewById(R.id.et_min_hauteur);
        maxHauteur = findViewById(R.id.et_max_hauteur);
        minPoids = findViewById(R.id.et_min_poids);
        maxPoids = findViewById(R.id.et_max_poids);
        cbPhotos = findViewById(R.id.cb_photos);
        cbSansEnfants = findViewById(R.id.cb_sans_enfants);

        // Any code that reads the criteria must use the same file name "MySharedPref" and key
        // "criteriosBuscar" as this screen.
        mPrefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        gson = new Gson();
        // When nothing is saved, the default is an empty string, for which Gson returns null. A
        // first run therefore falls back to a new CriteriosBuscar with every text field empty and
        // both boxes unchecked.
        CriteriosBuscar criteriosBuscar = gson.fromJson(mPrefs.getString("criteriosBuscar", ""), CriteriosBuscar.class);
        if (criteriosBuscar == null) {
            criteriosBuscar = new CriteriosBuscar();
        }
        // "H" checks rb_hombre, "F" checks rb_mujer, and anything else, including the empty
        // default, checks rb_ambos.
        rgSexe.check("H".equals(criteriosBuscar.getJeVeuxConnaitre()) ? R.id.rb_hombre
                : "F".equals(criteriosBuscar.getJeVeuxConnaitre()) ? R.id.rb_mujer : R.id.rb_ambos);
        paysCode.setText(criteriosBuscar.getPaysCode());
        maxDistance.setText(criteriosBuscar.getMaxDistance());
        minAge.setText(criteriosBuscar.getMinAge());
        maxAge.setText(criteriosBuscar.getMaxAge());
        minHauteur.setText(criteriosBuscar.getMinHauteur());
        maxHauteur.setText(criteriosBuscar.getMaxHauteur());
        minPoids.setText(criteriosBuscar.getMinPoids());
        maxPoids.setText(criteriosBuscar.getMaxPoids());
        cbPhotos.setChecked(criteriosBuscar.isSeulmentProfilsAvecPhotos());
        cbSansEnfants.setChecked(criteriosBuscar.isSeulmentProfilsSansEnfants());

        findViewById(R.id.btn_guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarCriterios();
            }
        });
    }

    private void guardarCriterios() {
        // Because the object starts new, only values present in the form are kept. A field added
        // to CriteriosBuscar but not to this form would be reset to its default on every save.
        CriteriosBuscar criteriosBuscar = new CriteriosBuscar();
        int sexe = rgSexe.getCheckedRadioButtonId();
        // This reverses the mapping in onCreate: rb_ambos, or no checked button (-1), stores an
        // empty string.
        criteriosBuscar.setJeVeuxConnaitre(sexe == R.id.rb_hombre ? "H" : sexe == R.id.rb_mujer ? "F" : "");
        // The country code is trimmed and upper-cased, so " fr " is stored as "FR".
        criteriosBuscar.setPaysCode(paysCode.getText().toString().trim().toUpperCase());
        // Limits are stored as trimmed text with no numeric check; an empty box stores "", which
        // means no limit.
        criteriosBuscar.setMaxDistance(maxDistance.getText().toString().trim());
        criteriosBuscar.setMinAge(minAge.getText().toString().trim());
        criteriosBuscar.setMaxAge(maxAge.getText().toString().trim());
        criteriosBuscar.setMinHauteur(minHauteur.getText().toString().trim());
        criteriosBuscar.setMaxHauteur(maxHauteur.getText().toString().trim());
        criteriosBuscar.setMinPoids(minPoids.getText().toString().trim());
        criteriosBuscar.setMaxPoids(maxPoids.getText().toString().trim());
        criteriosBuscar.setSeulmentProfilsAvecPhotos(cbPhotos.isChecked());
        criteriosBuscar.setSeulmentProfilsSansEnfants(cbSansEnfants.isChecked());

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("criteriosBuscar", gson.toJson(criteriosBuscar));
        // commit() writes synchronously, so the value is saved before the search screen starts
        // again and reads it.
        editor.commit();

        if ("busc".equals(getIntent().getStringExtra("orig"))) {
            // The search screen is recreated, so its grid is fetched with the new criteria.
            Intent intent = new Intent(this, BuscarActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if a search screen is already in the back stack,
            // everything above it is removed, this activity included, and it is started again.
            // Otherwise a new search screen is launched on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The activity finishes in both cases. When it was not opened from the search screen, the
        // screen that opened it simply comes back into view.
        finish();
    }
}
