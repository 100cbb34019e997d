package com.almerix.audace.colis_assurance.colis_assurance.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.almerix.audace.colis_assurance.colis_assurance.R;

/**
 * Activité de base : la barre d'outils R.id.toolbar du layout sert de barre d'action.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * À appeler après setContentView. Avec back, la flèche de retour ferme l'activité.
     */
    protected void titleToolbar(String title, boolean back) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(back);
        if (back) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }
}
