/*
 * Shows and edits three machine settings (low and high gear drivetrain ratios and pto sensor
 * pulses per revolution), kept as strings in the prefs SharedPreferences, while polling the ECU
 * over HTTP to show a tick or cross for the link. onCreate loads the stored values into static
 * fields, shows them, and starts a loop: startLoopDelay posts handleLoopTasks after 700 ms, which
 * sends a refresh command through ecuSendReceive, whose finally block posts the next round. Each
 * edit dialog is a layout inflated over the root view; Save checks the input, then setPrefs writes
 * all three values and refreshUi redraws them. Leaving the screen stops the loop and finishes the
 * activity.
 */
package tech.i4m.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tech.i4m.project.helpers.JsonHelper;

public class SettingsScreen extends AppCompatActivity {

    /**
     * Gates every Log.d call in this class; while false, errors caught here leave no trace.
     */
    private static boolean logging = false;
    /**
     * Static, so one handler serves every instance; removeCallbacksAndMessages(null) on it drops
     * whatever is pending, which both ecuSendReceive and onPause rely on to keep at most one poll
     * queued.
     */
    private static final Handler mainLoopHandler = new Handler();
    // Per screen, so that a late reply to a closed screen leaves a reopened one alone.
    private boolean comsOnline;
    /**
     * The three settings as the text the user typed, shared by every instance; getPrefs fills them
     * and each Save button replaces one of them.
     */
    private static String loSpeedRatio, hiSpeedRatio, ptoPulsesPerRev;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_screen);

        // Starts offline so the first successful reply flips the flag and sets the tick icon.
        comsOnline = false;

        // Hides the navigation bar in immersive mode.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);

        initInputs();

        // Must run before refreshUi so the text views get the stored values.
        getPrefs();
        
        refreshUi();

        // The first ECU poll fires 700 ms from now; each later one is posted by ecuSendReceive.
        startLoopDelay();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Drops the queued poll so the loop stops; a request already enqueued can still reply
        // afterwards.
        mainLoopHandler.removeCallbacksAndMessages(null);

        // Finishing on pause means returning to settings always goes through onCreate and reloads
        // the values.
        finish();
    }

    /**
     * Wires six taps: home closes the screen, checks opens MachineScreen in its place, wifi opens
     * the system Wi-Fi panel, and each of the three value texts opens its edit dialog.
     */
    public void initInputs() {

        try {

            findViewById(R.id.ssHomeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.ssChecksBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Because finish follows startActivity, MachineScreen replaces this screen
                    // rather than stacking on it.
                    Intent startIntent = new Intent(getApplicationContext(), MachineScreen.class);
                    startActivity(startIntent);
                    finish();
                }
            });

            findViewById(R.id.ssWifiBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening the panel pauses this activity, and onPause then finishes it.
                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                    startActivity(panelIntent);
                }
            });

            findViewById(R.id.ssLoRatioTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    loSpeedRatioDialog();
                }
            });

            findViewById(R.id.ssHiRatioTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    hiSpeedRatioDialog();
                }
            });

            findViewById(R.id.ssPulsesPerRevTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ptoPulsesDialog();
                }
            });

        } catch (Exception ex) {

            // One exception skips every listener after the failing line, since they share one try
            // block.
            if (logging) Log.d("console", "error at initInputs", ex);
        }
    }

    /**
     * Schedules a single handleLoopTasks run 700 ms later; it repeats only because ecuSendReceive
     * calls this again.
     */
    public void startLoopDelay() {

        try {

            mainLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleLoopTasks();
                }
            }, 700);

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at startLoopDelay", ex);
        }
    }

    public void handleLoopTasks() {

        try {

            ecuRefreshData();

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at handleLoopTasks", ex);
        }
    }

    public void ecuRefreshData() {

        try {

            // The command number comes from an integer resource, so the payload is a one-key
            // object of the form {"command": cmdRefreshData}; the object JsonHelper.addJson
            // returns is what gets sent.
            int command = getResources().getInteger(R.integer.cmdRefreshData);

            JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", command);

            ecuSendReceive(jsonObject);

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at ecuRefreshData", ex);
        }
    }

    /**
     * Posts the JSON to the ECU asynchronously and only updates the connection icon; the reply
     * content is not used.
     */
    public void ecuSendReceive(JSONObject jsonObject) {

        try {

            // Clears any queued poll before the finally block posts a new one, so repeated calls
            // leave just one poll pending.
            mainLoopHandler.removeCallbacksAndMessages(null);

            OkHttpClient client = new OkHttpClient();

            // The ECU's address on the local network, unless the ecuUrl setting names another.
            String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/command");
            String jsonStr = jsonObject.toString();

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(JSON, jsonStr);

            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // enqueue returns at once, so the next poll is scheduled 700 ms after sending, not
            // after the reply; a slow ECU can have several requests in flight.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // OkHttp callbacks run on a background thread, so the icon is changed through
                    // runOnUiThread, and only when the online state actually flips. Replies can
                    // overlap, so the flag and its icon change under one lock.
                    synchronized (SettingsScreen.this) {
                        if (comsOnline) {
                            comsOnline = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView iv = findViewById(R.id.ssWifiIcon);
                                    iv.setImageResource(R.drawable.cross);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    synchronized (SettingsScreen.this) {
                        if (!comsOnline) {
                            comsOnline = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView iv = findViewById(R.id.ssWifiIcon);
                                    iv.setImageResource(R.drawable.tick);
                                }
                            });
                        }
                    }
                    // Reading the body consumes the reply; its text is discarded.
                    if (response.body() != null) {
                        response.body().string();
                    }
                }
            });

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at ecuSendReceive");

        } finally {

            // schedule the next poll of the ECU
            startLoopDelay();
        }
    }

    /**
     * Missing keys fall back to 3.5, 2 and 1.
     */
    public void getPrefs() {

        try {

            SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

            loSpeedRatio = sharedPreferences.getString("loSpeedRatio", "3.5");
            hiSpeedRatio = sharedPreferences.getString("hiSpeedRatio", "2");
            ptoPulsesPerRev = sharedPreferences.getString("ptoPulsesPerRev", "1");

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at getPrefs", ex);
        }
    }

    /**
     * Writes all three values together, so saving in one dialog rewrites the other two with their
     * current field values; apply updates memory at once and disk in the background.
     */
    public void setPrefs() {

        try {

            SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("loSpeedRatio", loSpeedRatio);
            editor.putString("hiSpeedRatio", hiSpeedRatio);
            editor.putString("ptoPulsesPerRev", ptoPulsesPerRev);
            editor.apply();

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at setPrefs", ex);
        }
    }

    /**
     * Shows the fields exactly as stored, so input such as 09.50 is displayed as 09.50, never
     * reformatted.
     */
    public void refreshUi() {

        try {

            TextView textView;

            textView = findViewById(R.id.ssLoRatioTextView);
            textView.setText(loSpeedRatio);

            textView = findViewById(R.id.ssHiRatioTextView);
            textView.setText(hiSpeedRatio);

            textView = findViewById(R.id.ssPulsesPerRevTextView);
            textView.setText(ptoPulsesPerRev);

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at refreshUi", ex);
        }
    }

    /**
     * Overlays the shared dialog layout on the root view; its parts are found by id through the
     * activity, and Cancel or Save removes the overlay again.
     */
    public void loSpeedRatioDialog() {

        try {

            final ConstraintLayout rootView = findViewById(R.id.ssRootLayout);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_scrollview, null);
            rootView.addView(dialogView);

            TextView textView = findViewById(R.id.dialogMessageText);
            textView.setText("Enter the total drivetrain ratio in LOW speed gear");

            final EditText editText = findViewById(R.id.dialogInputText);
            editText.setHint("Example 9.5   (equals 9.5 to 1)");
            // Numeric keyboard that also allows a decimal point.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            textView = findViewById(R.id.dialogLeftButton);
            textView.setText("Cancel");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootView.removeView(dialogView);
                }
            });

            // The middle button gets no text and a handler that does nothing, so a tap on it has
            // no effect.
            textView = findViewById(R.id.dialogMiddleButton);
            textView.setText("");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            textView = findViewById(R.id.dialogRightButton);
            textView.setText("Save");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String newText = editText.getText().toString();
                    int length = newText.length();

                    // Accepts 1 to 9 characters; empty input skips parsing and saves nothing.
                    if (length > 0 && length < 10) {

                        double newVal;
                        try {
                            newVal = Double.parseDouble(newText);
                        } catch (NumberFormatException e) {
                            // Unparsable text such as 1.2.3 becomes 0, which the range check below
                            // rejects.
                            newVal = 0;
                        }

                        // Open range: 9.5 passes and is stored as typed; 0, negatives, 2000 and
                        // above are dropped without any message.
                        if (newVal > 0 && newVal < 2000) {
                            loSpeedRatio = newText;
                            setPrefs();
                            refreshUi();
                        }
                    }

                    // The overlay closes whether or not the value was saved.
                    rootView.removeView(dialogView);
                }
            });

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at loSpeedRatioDialog", ex);
        }
    }

    /**
     * Same flow and limits as loSpeedRatioDialog, but the result goes to hiSpeedRatio.
     */
    public void hiSpeedRatioDialog() {

        try {

            final ConstraintLayout rootView = findViewById(R.id.ssRootLayout);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_scrollview, null);
            rootView.addView(dialogView);

            TextView textView = findViewById(R.id.dialogMessageText);
            textView.setText("Enter the total drivetrain ratio in HIGH speed gear");

            final EditText editText = findViewById(R.id.dialogInputText);
            editText.setHint("Example 9.5   (equals 9.5 to 1)");
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            textView = findViewById(R.id.dialogLeftButton);
            textView.setText("Cancel");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootView.removeView(dialogView);
                }
            });

            textView = findViewById(R.id.dialogMiddleButton);
            textView.setText("");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            textView = findViewById(R.id.dialogRightButton);
            textView.setText("Save");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String newText = editText.getText().toString();
                    int length = newText.length();

                    if (length > 0 && length < 10) {

                        double newVal;
                        try {
                            newVal = Double.parseDouble(newText);
                        } catch (NumberFormatException e) {
                            newVal = 0;
                        }

                        if (newVal > 0 && newVal < 2000) {
                            hiSpeedRatio = newText;
                            setPrefs();
                            refreshUi();
                        }
                    }

                    rootView.removeView(dialogView);
                }
            });

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at hiSpeedRatioDialog", ex);
        }
    }

    /**
     * Same flow as the ratio dialogs, for the pto pulses per revolution.
     */
    public void ptoPulsesDialog() {

        try {

            final ConstraintLayout rootView = findViewById(R.id.ssRootLayout);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_scrollview, null);
            rootView.addView(dialogView);

            TextView textView = findViewById(R.id.dialogMessageText);
            textView.setText("Enter the number of sensor pulses per revolution, for the pto shaft");

            final EditText editText = findViewById(R.id.dialogInputText);
            editText.setHint("Example 6");
            // Whole-number keyboard with no decimal flag, matching the hint example of 6.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            textView = findViewById(R.id.dialogLeftButton);
            textView.setText("Cancel");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootView.removeView(dialogView);
                }
            });

            textView = findViewById(R.id.dialogMiddleButton);
            textView.setText("");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            textView = findViewById(R.id.dialogRightButton);
            textView.setText("Save");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String newText = editText.getText().toString();
                    int length = newText.length();

                    if (length > 0 && length < 10) {

                        // Parsed as a double, so the same (0, 2000) range as the ratios applies: 6
                        // is saved, 0 is not.
                        double newVal = Double.parseDouble(newText);

                        if (newVal > 0 && newVal < 2000) {
                            ptoPulsesPerRev = newText;
                            setPrefs();
                            refreshUi();
                        }
                    }

                    // As in the ratio dialogs, the overlay closes after Save either way.
                    rootView.removeView(dialogView);
                }
            });

        } catch (Exception ex) {

            if (logging) Log.d("console", "error at ptoPulsesDialog", ex);
        }
    }
}
