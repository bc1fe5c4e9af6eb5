/*
 * Shows readings from an ECU: it posts JSON commands to a URL kept in shared preferences, parses
 * each JSON reply into door, gear and PTO flags plus a screw speed, and redraws icons from them. A
 * 700 ms handler loop sends refresh commands. Button presses go through the same send path, which
 * restarts that countdown. A second loop ticks every 2 s while the link is up, ages alert timers
 * from the latest readings and plays at most one voice prompt per tick, resuming only after the
 * prompt ends. onPause stops both loops and closes the screen unless a dark-mode switch is under
 * way.
 */
package tech.i4m.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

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

/**
 * Polls the ECU over HTTP about every 700 ms and runs a separate 2 s audio alert loop. All state
 * but the link flag is static, so it outlives any one instance of this screen. Replies overlap on
 * OkHttp's threads, so the flag, the readings and the alert timers change under this screen's lock.
 */
public class WorkScreen extends AppCompatActivity {
	/**
	 * Holds the prompt now playing, or null; playAudioFile replaces it and killAudioPlayer
	 * releases it.
	 */
	MediaPlayer mediaPlayer;

	private static boolean logging = false;

	/**
	 * These handlers are static and so shared by every instance, so
	 * removeCallbacksAndMessages(null) in onPause or killAudioPlayer also drops runnables posted
	 * by an earlier instance.
	 */
	private static final Handler mainLoopHandler = new Handler();
	private static final Handler audioLoopHandler = new Handler();
	private static final Handler delayHandler = new Handler();

	// Per screen, so that a late reply to a closed screen leaves a reopened one alone.
	private boolean comsOnline;
	/**
	 * Set by the dark-mode button so that onPause does not finish the screen while the night-mode
	 * change recreates it; onCreate clears it again.
	 */
	private static boolean switchingDarkMode;
	private static int screwRpm;
	/**
	 * Gear ratios and PTO pulses per revolution, loaded by getPrefs; a ratio or pulse count of 0
	 * makes screwRpm read 0.
	 */
	private static double loSpeedRatio;
	private static double hiSpeedRatio;
	private static double ptoPulsesPerRev;

	private static boolean driveHiSpeed;
	private static boolean driveLoSpeed;
	private static boolean rearDoorClosed;
	private static boolean rearDoorSelected;
	private static boolean driveIsTurning;

	/**
	 * Counters in seconds, each stepped by 2 per audio tick; a prompt plays once its counter
	 * reaches the matching timeout below.
	 */
	private static int audioTimerWifiOffline;
	private static int audioTimerNoGear;
	/**
	 * Counts down by 1 per tick, not by seconds; while it is above 0 the no-gear prompt is held
	 * back.
	 */
	private static int audioMuteTimerNoGear;
	private static int audioTimerRearDoorSelected;
	private static int audioTimerRearDoorOpen;
	private static int audioTimerHiSpeedGear;

	/**
	 * Timeouts in seconds; with 2 s ticks, 16 means eight ticks in a row in that state.
	 */
	private static final int audioTimeoutWifiOffline = 2;
	private static final int audioTimeoutNoGear = 2;
	private static final int audioTimeoutHiSpeedGear = 16;
	private static final int audioTimeoutRearDoorOpen = 8;
	private static final int audioTimeoutRearDoorSelected = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_screen);
		comsOnline = false;
		switchingDarkMode = false;

		loSpeedRatio        = 0;
		hiSpeedRatio        = 0;
		ptoPulsesPerRev     = 0;
		driveLoSpeed        = false;
		driveHiSpeed        = false;
		rearDoorClosed      = true;
		driveIsTurning		= false;
		rearDoorSelected    = false;
		screwRpm            = 0;
		audioTimerWifiOffline	= 1;
		audioTimerNoGear		= 0;
		audioMuteTimerNoGear	= 0;
		audioTimerRearDoorSelected= 0;
		audioTimerRearDoorOpen= 0;
		audioTimerHiSpeedGear	= 0;

		int ui = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		getWindow().getDecorView().setSystemUiVisibility(ui);
		// Inputs are wired and ratios loaded before the loops start; the first poll goes out 700
		// ms later and the first audio tick 2 s later.
		initInputs();
		getPrefs();
		startMainLoopDelay();
		startAudioLoopDelay();
	}

	@Override
	public void onPause() {
		super.onPause();

		// remove any remaining callbacks
		mainLoopHandler.removeCallbacksAndMessages(null);
		// Also clears the audio loop's pending tick and releases any playing prompt.
		killAudioPlayer();

		// A night-mode change recreates the activity and passes through onPause, so finishing here
		// would close the screen instead.
		if (!switchingDarkMode) {
			finish();
		}
	}

	public void initInputs() {
		try {

			findViewById(R.id.wsHomeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

			findViewById(R.id.wsWifiBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
					startActivity(panelIntent);
				}
			});

			findViewById(R.id.wsDarkModeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switchingDarkMode = true;
					if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
						AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					} else {
						AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					}
				}
			});

			findViewById(R.id.wsDoorBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Primed to its timeout, so once the ECU reports the door selected, the next
					// audio tick plays the prompt. If that tick still sees it unselected, the timer
					// resets to 0.
					if (!rearDoorSelected) {
						audioTimerRearDoorSelected = audioTimeoutRearDoorSelected;
					}

					// Like every command, this goes through ecuSendReceive, so the ECU's reply
					// updates the readings just as a poll would.
					int command = getResources().getInteger(R.integer.cmdToggleDoorSelector);
					JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", command);
					ecuSendReceive(jsonObject);
				}
			});

			ImageView ptoBtn = findViewById(R.id.wsPtoShaft);

			ptoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Gear shifts are only sent while the PTO reports zero pulses; a tap while it
					// turns does nothing.
					if (!driveIsTurning) {
						// Dims the button to 30% for 250 ms as press feedback.
						ptoBtn.setAlpha(.30f);

						delayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ptoBtn.setAlpha(1f);
							}
						}, 250);

						// Holds the no-gear prompt back for six audio ticks, about 12 s, after a
						// shift command.
						audioMuteTimerNoGear 	= 6;

						int command = getResources().getInteger(R.integer.cmdShiftGears);
						JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", command);
						ecuSendReceive(jsonObject);
					}
				}
			});

		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at initInputs", e);
			}
		}
	}

	/**
	 * Posts one poll 700 ms out. ecuSendReceive calls this again in its finally block, so the loop
	 * keeps running even when a send throws.
	 */
	public void startMainLoopDelay() {
		try {
			mainLoopHandler.postDelayed(new Runnable() {
				public void run() {
					handleMainLoopTasks();
				}
			}, 700);
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at startMainLoopDelay", e);
			}
		}
	}

	public void getPrefs() {
		try {
			SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);

			// Preferences hold these numbers as strings. A value that fails to parse aborts the
			// rest, so later fields keep the 0 set in onCreate and screwRpm reads 0.
			loSpeedRatio    = Double.parseDouble(prefs.getString("loSpeedRatio", "3.5"));
			hiSpeedRatio    = Double.parseDouble(prefs.getString("hiSpeedRatio", "2"));
			ptoPulsesPerRev = Double.parseDouble(prefs.getString("ptoPulsesPerRev", "1"));
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at getPrefs", e);
			}
		}
	}

	public void handleMainLoopTasks() {
		try {
			ecuRefreshData();
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at handleMainLoopTasks", e);
			}
		}
	}

	public void ecuRefreshData() {
		try {
			int command = getResources().getInteger(R.integer.cmdRefreshData);
			JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", command);
			ecuSendReceive(jsonObject);
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at ecuRefreshData", e);
			}
		}
	}

	public void ecuSendReceive(JSONObject jsonObject) {
		try {
			// Dropping the pending poll before sending and rescheduling in finally keeps a single
			// poll queued, pushed 700 ms past any button command.
			mainLoopHandler.removeCallbacksAndMessages(null);

			final OkHttpClient client = new OkHttpClient();
			// The URL is read on every send, so a changed preference takes effect on the next
			// command.
			String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/command");
			String jsonString = jsonObject.toString();

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, jsonString);

			Request request = new Request.Builder()
					.header("Authorization", "Basic")
					.url(postUrl)
					.post(body)
					.build();

			// enqueue returns at once and the reply arrives on an OkHttp thread, so the next poll
			// does not wait for it.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					call.cancel();

					synchronized (WorkScreen.this) {
						// Icons change only on the online-to-offline transition. Because
						// comsOnline starts false, failures before the first success leave the
						// layout's initial icons.
						if (comsOnline) {
							comsOnline = false;

							runOnUiThread(new Runnable() {
								public void run() {
									((ImageView) findViewById(R.id.wsWifiIcon)).setImageResource(R.drawable.cross);
									((ImageView) findViewById(R.id.wsActiveGear)).setImageResource(R.drawable.alert);
									((ImageView) findViewById(R.id.wsActiveDoor)).setImageResource(R.drawable.alert);
									((ImageView) findViewById(R.id.wsMixerFrame)).setImageResource(R.drawable.mixer_closed);
								}
							});
						}
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {

					synchronized (WorkScreen.this) {
						// OkHttp calls onResponse for any HTTP reply, whatever its status code, so
						// any reply counts as link up.
						if (!comsOnline) {
							comsOnline = true;

							runOnUiThread(new Runnable() {
								public void run() {
									((ImageView) findViewById(R.id.wsWifiIcon)).setImageResource(R.drawable.tick);
								}
							});
						}
					}

					// showReadings runs outside the lock block above but is itself synchronized.
					if (response.body() != null) {
						String responseStr = response.body().string();
						showReadings(responseStr);
					}
				}
			});

		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at ecuSendReceive");
			}
		} finally {
			startMainLoopDelay();
		}
	}

	/**
	 * Each flag changes only when its key is present, so a reply without a key keeps the last
	 * value; a flag counts as true only when it equals 1. All current readings then go into one UI
	 * update.
	 */
	synchronized void showReadings(final String responseStr) {
		try {
			JSONObject ecuData = new JSONObject(responseStr);

			if (ecuData.has("doorClosedFlag")) {
				if (ecuData.getInt("doorClosedFlag") == 1) {
					rearDoorClosed = true;
				} else {
					rearDoorClosed = false;
				}
			}

			if (ecuData.has("lowGearFlag")) {
				if (ecuData.getInt("lowGearFlag") == 1) {
					driveLoSpeed = true;
				} else {
					driveLoSpeed = false;
				}
			}

			if (ecuData.has("highGearFlag")) {
				if (ecuData.getInt("highGearFlag") == 1) {
					driveHiSpeed = true;
				} else {
					driveHiSpeed = false;
				}
			}

			if (ecuData.has("ptoSpeedPpsX100")) {
				int pulsesPerSecX100 = ecuData.getInt("ptoSpeedPpsX100");

				if (pulsesPerSecX100 != 0) {
					driveIsTurning = true;
				} else{
					driveIsTurning = false;
				}

				double ratio = 0;

				// Low gear wins if both flags are set. With neither set, ratio stays 0 and the
				// speed reads 0.
				if (driveLoSpeed) {
					ratio = loSpeedRatio;
				} else if (driveHiSpeed) {
					ratio = hiSpeedRatio;
				}

				if (ratio != 0) {
					if (ptoPulsesPerRev != 0) {
						// Pulses per second times 60 gives pulses per minute, divided by 100 for
						// the scaling, by pulses per rev and by the gear ratio, then truncated.
						// Example: 700 at 1 pulse per rev in low gear at 3.5 gives 42000 / 350 =
						// 120 rpm.
						screwRpm = (int) ((pulsesPerSecX100 * 60.0f) / (100 * ptoPulsesPerRev * ratio));
					} else {
						screwRpm = 0;
					}
				} else {
					screwRpm = 0;
				}
			}

			if (ecuData.has("rearDoorActiveFlag")) {
				if (ecuData.getInt("rearDoorActiveFlag") == 1) {
					rearDoorSelected = true;
				} else {
					rearDoorSelected = false;
				}
			}

			runOnUiThread(new Runnable() {
				public void run() {
					// A closed door shows the closed mixer; an open door shows green when the rear
					// door is selected and red otherwise.
					if (rearDoorClosed) {
						((ImageView) findViewById(R.id.wsMixerFrame)).setImageResource(R.drawable.mixer_closed);
					} else {
						if (rearDoorSelected) {
							((ImageView) findViewById(R.id.wsMixerFrame)).setImageResource(R.drawable.mixer_open_green);
						} else {
							((ImageView) findViewById(R.id.wsMixerFrame)).setImageResource(R.drawable.mixer_open_red);
						}
					}

					if (driveLoSpeed) {
						((ImageView) findViewById(R.id.wsActiveGear)).setImageResource(R.drawable.gear_lo);
					} else if (driveHiSpeed) {
						((ImageView) findViewById(R.id.wsActiveGear)).setImageResource(R.drawable.gear_hi);
					} else {
						((ImageView) findViewById(R.id.wsActiveGear)).setImageResource(R.drawable.alert);
					}

					if (driveIsTurning) {
						((ImageView) findViewById(R.id.wsPtoShaft)).setImageResource(R.drawable.pto_on);
					} else{
						((ImageView) findViewById(R.id.wsPtoShaft)).setImageResource(R.drawable.pto_off);
					}

					if (rearDoorSelected) {
						((ImageView) findViewById(R.id.wsActiveDoor)).setImageResource(R.drawable.arrow_rear);
					} else {
						((ImageView) findViewById(R.id.wsActiveDoor)).setImageResource(R.drawable.arrow_front);
					}

					((TextView) findViewById(R.id.wsRpmTextview)).setText(String.valueOf(screwRpm));
				}
			});
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at showReadings");
			}
		}
	}

	/**
	 * Posts one tick 2 s out. While offline the tick only reposts itself, so the alert timers stay
	 * frozen rather than ageing.
	 */
	public void startAudioLoopDelay() {
		try {
			audioLoopHandler.postDelayed(new Runnable() {
				public void run() {
					if (comsOnline) {
						handleAudioAlerts();
					} else {
						startAudioLoopDelay();
					}
				}
			}, 2000);
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at startAudioLoopDelay", e);
			}
		}
	}

	/**
	 * Ages the timers, then plays at most one prompt in priority order: no gear, rear door open,
	 * rear door selected, high speed. Only the branch that plays resets its timer, and the others
	 * keep counting toward a later tick. When a prompt plays, no tick is posted here; the
	 * completion listener restarts the loop.
	 */
	public synchronized void handleAudioAlerts() {

		try {
			// wifi link
			if (comsOnline) {
				audioTimerWifiOffline = 0;
			} else {
				audioTimerWifiOffline += 2;
			}

			if (driveLoSpeed) {
				audioTimerNoGear = 0;
				audioTimerHiSpeedGear = 0;
			} else if (driveHiSpeed) {
				audioTimerNoGear = 0;
				// Example: high gear with the PTO stopped adds 2 per tick, so the high-speed
				// prompt plays on the eighth tick, about 16 s in, and repeats every 16 s while
				// that holds.
				if (driveIsTurning) {
					audioTimerHiSpeedGear = 0;
				} else {
					audioTimerHiSpeedGear += 2;
				}
			} else {
				// With a 2 s timeout, no gear plays on the first tick it is seen, unless muted.
				audioTimerNoGear += 2;
				audioTimerHiSpeedGear = 0;
			}

			// rear door open
			if (rearDoorSelected || rearDoorClosed) {
				audioTimerRearDoorOpen = 0;
			} else {
				audioTimerRearDoorOpen += 2;
			}

			// rear door selected
			if (rearDoorSelected) {
				// Counts up for as long as the door stays selected, so the selected prompt repeats
				// about every 16 s.
				audioTimerRearDoorSelected += 2;
			} else {
				audioTimerRearDoorSelected = 0;
			}

			if (audioMuteTimerNoGear > 0) {
				audioMuteTimerNoGear -= 1;
			}

			audioTimerWifiOffline = 0;

			// handle audios in priority order
			if (audioTimerNoGear >= audioTimeoutNoGear && audioMuteTimerNoGear == 0) {
				audioTimerNoGear = 0;
				playAudioFile(R.raw.no_gear);
			} else if (audioTimerRearDoorOpen >= audioTimeoutRearDoorOpen) {
				audioTimerRearDoorOpen = 0;
				playAudioFile(R.raw.rear_door_open);
			} else if (audioTimerRearDoorSelected >= audioTimeoutRearDoorSelected) {
				audioTimerRearDoorSelected = 0;
				playAudioFile(R.raw.rear_door_selected);
			} else if (audioTimerHiSpeedGear >= audioTimeoutHiSpeedGear) {
				audioTimerHiSpeedGear = 0;
				playAudioFile(R.raw.high_speed);
			} else {
				startAudioLoopDelay();
			}
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at handleAudioAlerts", e);
			}
		}
	}

	/**
	 * Releases the finished player and restarts the tick loop 2 s later.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			killAudioPlayer();
			startAudioLoopDelay();
		}
	};

	public void playAudioFile(int soundId) {
		try {
			// MediaPlayer.create returns a player that is already prepared, so start can follow
			// directly.
			mediaPlayer = MediaPlayer.create(this, soundId);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(onCompletionListener);
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at playAudioFile", e);
			}
		}
	}

	public void killAudioPlayer() {
		try {
			// Clearing the audio handler first means onCompletion, which calls this and then
			// reposts, leaves only one tick pending.
			audioLoopHandler.removeCallbacksAndMessages(null);

			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			if (logging) {
				Log.d("console", "error at killAudioPlayer", e);
			}
		}
	}
}
