package br.com.galdavio.guardian.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import br.com.galdavio.guardian.R;
import br.com.galdavio.guardian.utils.NotificationUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base screen for a sounding alarm. Subclasses must set transitionDrawable and viewAnimation
 * before calling initConfiguration, because the background timer and the back-button shake use
 * them.
 */
public class AlarmeActivity extends AppCompatActivity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {
		/**
		 * Shared by createNotificationMensagem and desativarAlarme, so cancelling removes the
		 * notification this screen posted.
		 */
		private static final int ID_NOTIFICATION = 45667;
		private MediaPlayer player = null;
		private NotificationManager notificationManager;
		private AudioManager audioManager;
		private Timer timerAumentarSom;
		private Timer timerDesativarAlarme;
		private Timer timerBackground;
		private Timer timerVibrar;
		private SharedPreferences preferences;
		private final Handler mHandler = new Handler();
		private final Runnable taskTocarSom = () -> tocar();
		private Class<?> clazzAlarme;
		protected TransitionDrawable transitionDrawable;
		protected View viewAnimation;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		protected void initConfiguration(Class<?> clazzAlarme) {
				this.clazzAlarme = clazzAlarme;
				hideNavigateBar();
				notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				// TaskDesativarAlarme polls this flag. Clearing it from anywhere ends the alarm
				// within about a second.
				preferences.edit().putBoolean(getString(R.string.ALARME_ATIVO), true).apply();
				audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setMode(AudioManager.MODE_IN_CALL);

				audioManager.setSpeakerphoneOn(true);

				timerAumentarSom = new Timer();
				// Resets the music stream to its maximum every second, so a user lowering the
				// volume is undone almost at once.
				timerAumentarSom.schedule(new TaskAumentaSom(), 200, 1000);

				timerDesativarAlarme = new Timer();
				timerDesativarAlarme.schedule(new TaskDesativarAlarme(), 1000, 1000);

				timerBackground = new Timer();
				// Reverses the background transition every 500 ms. Each reversal takes 400 ms, so
				// the screen keeps blinking.
				timerBackground.schedule(new TaskBackground(), 100, 500);

				// Sound starts one second later. desativarAlarme removes this callback, so an
				// alarm ended before then never starts playing.
				mHandler.postDelayed(taskTocarSom, 1000);
		}

		private void hideNavigateBar() {
				if (Build.VERSION.SDK_INT >= 19) {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				} else {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				}
		}

		/**
		 * MediaPlayer.create returns null on failure. The alarm then stays silent while its timers
		 * keep running.
		 */
		private void tocar() {
				player = MediaPlayer.create(getApplicationContext(), R.raw.siren);
				if (player != null) {
						player.setLooping(true);
						player.setVolume(1.0f, 1.0f);
						player.start();
				}
		}

		private class TaskBackground extends TimerTask {
				@Override
				public void run() {
						runOnUiThread(new Runnable() {
								@Override
								public void run() {
										transitionDrawable.reverseTransition(400);
								}
						});
				}
		}

		class TaskVibrar extends TimerTask {
				@Override
				public void run() {
						vibrar();
				}
		}

		class TaskDesativarAlarme extends TimerTask {
				@Override
				public void run() {
						if (!preferences.getBoolean(getString(R.string.ALARME_ATIVO), false)) {
								desativarAlarme();
						}
				}
		}

		class TaskAumentaSom extends TimerTask {
				@Override
				public void run() {
						// STREAM_MUSIC is the stream a MediaPlayer plays on by default.
						audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
				mp.start();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
		}

		@Override
		protected void onStop() {
				// Posts a notification when the alarm is still flagged active, or when the flag is
				// cleared but the player is still sounding. Tapping it reopens clazzAlarme.
				if (!preferences.getBoolean(getString(R.string.ALARME_ATIVO), false)) {
						if (player != null && player.isPlaying()) {
								createNotificationMensagem(getResources().getString(R.string.alarme_continua_ativo));
						}
				} else {
						createNotificationMensagem(getResources().getString(R.string.alarme_continua_ativo));
				}
				super.onStop();
		}

		/**
		 * A recreated screen (rotation) starts its own timers and sound, so this one's end here. The
		 * alarm flag stays set.
		 */
		@Override
		protected void onDestroy() {
				synchronized (this) {
						timerAumentarSom.cancel();
						timerDesativarAlarme.cancel();
						timerBackground.cancel();
						mHandler.removeCallbacks(taskTocarSom);
						if (player != null) {
								player.release();
								player = null;
						}
				}
				super.onDestroy();
		}


		private void createNotificationMensagem(String mensagem) {
				Intent notificationIntent = new Intent(this, clazzAlarme);
				NotificationUtils.INSTANCE.createNotification(getApplicationContext(), notificationIntent, getResources().getString(R.string.alarme), mensagem, ID_NOTIFICATION, getString(R.string.alarme));
		}

		private void vibrar() {
				final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(200);
		}

		/**
		 * Clears the flag before stopping anything, so the polling task does not start a second
		 * teardown. This runs on the Timer thread when polling triggers it and on the UI thread
		 * from the PIN listener, one call at a time.
		 */
		public synchronized void desativarAlarme() {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(false);
				preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				preferences.edit().putBoolean(getString(R.string.ALARME_ATIVO), false).apply();
				notificationManager.cancel(ID_NOTIFICATION);
				if (player != null) {
						player.pause();
						player.seekTo(0);
						if (player.isPlaying()) {
								player.stop();
						}
						player.reset();
						player.release();
						// Nulling the player lets onStop and later calls see that playback has
						// ended.
						player = null;
				}
				timerAumentarSom.cancel();
				timerDesativarAlarme.cancel();
				timerBackground.cancel();
				if (taskTocarSom != null) {
						mHandler.removeCallbacks(taskTocarSom);
				}
				finish();
		}

		private void executarAnimacaoDeErro() {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				viewAnimation.startAnimation(shake);
		}

		protected void executarAnimacaoDeErro(View view) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				view.startAnimation(shake);
		}

		/**
		 * Back does not leave the alarm. It only shakes viewAnimation.
		 */
		@Override
		public void onBackPressed() {
				executarAnimacaoDeErro();
		}
}
