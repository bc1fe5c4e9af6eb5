/*
 * Inflates the home layout and gives its work and settings buttons listeners that each start that
 * screen on top of this activity, which is never finished here and so is still below when the
 * started screen finishes.
 */
package tech.i4m.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen. The Home buttons of the work and settings screens finish them and so return
 * here.
 */
public class HomeScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_screen);

        findViewById(R.id.hsWorkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is explicit and carries no extras, so the work screen gets all its
                // settings from elsewhere.
                startActivity(new Intent(getApplicationContext(), WorkScreen.class));
            }
        });

        findViewById(R.id.hsSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingsScreen.class));
            }
        });
    }
}
