package br.com.galdavio.guardian.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import br.com.galdavio.guardian.R;
import br.com.galdavio.guardian.pinlockview.IndicatorDots;
import br.com.galdavio.guardian.pinlockview.PinLockListener;
import br.com.galdavio.guardian.pinlockview.PinLockView;

public class PINActivity extends AlarmeActivity {

		private PinLockView mPinLockView;
		private IndicatorDots mIndicatorDots;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_pin);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				String mensagemAlarme = preferences.getString("pref_message_alarm", "");
				TextView textViewMensagemAlarme = findViewById(R.id.txtMensagemAlarme);
				textViewMensagemAlarme.setText(mensagemAlarme);
				// The layout background must be a TransitionDrawable, or this cast fails.
				transitionDrawable = (TransitionDrawable) findViewById(R.id.layoutPin).getBackground();
				mPinLockView = findViewById(R.id.pin_lock_view);
				// Assigned to viewAnimation, so the back-button shake targets the PIN dots.
				viewAnimation = mIndicatorDots = findViewById(R.id.indicator_dots);
				mPinLockView.attachIndicatorDots(mIndicatorDots);
				mPinLockView.setPinLockListener(new PinLockListener() {
						@Override
						public void onComplete(String pin) {
								// Compares against the saved PIN, ignoring case. When no PIN is
								// saved, the expected value is "1234".
								if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.key_preference_password_pin), "1234").equalsIgnoreCase(pin)) {
										desativarAlarme();
								} else {
										Toast.makeText(PINActivity.this, R.string.pin_incorreto, Toast.LENGTH_SHORT).show();
										// A wrong PIN resets the dots to four and clears the entry
										// so the user can retry.
										mIndicatorDots.initDots(getBaseContext());
										mIndicatorDots.setPinLength(PinLockView.PIN_LENGTH);
										mPinLockView.resetPinLockView();
										executarAnimacaoDeErro(mIndicatorDots);
								}
						}

						@Override
						public void onEmpty() {
						}

						@Override
						public void onPinChange(int pinLength, String intermediatePin) {
						}
				});
				mPinLockView.setTextColor(getResources().getColor(R.color.white));
				// Called last, because the background timer starts 100 ms later and needs
				// transitionDrawable. Passing this class makes the notification reopen this
				// screen.
				super.initConfiguration(PINActivity.class);
		}
}
