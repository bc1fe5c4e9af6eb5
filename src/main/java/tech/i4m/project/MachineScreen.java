package tech.i4m.project;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Machine checks screen, opened from the settings screen's Checks button.
 */
public class MachineScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_machine_screen);
    }
}
