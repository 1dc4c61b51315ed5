package br.com.galdavio.guardian.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.galdavio.guardian.R;
import br.com.galdavio.guardian.utils.Utils;

public class NewAppActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app);
    // Utils.newApp runs only when an "app" extra is present. The screen always finishes at once.
    String app = getIntent().getStringExtra("app");
    if (app != null) {
      Utils.newApp(this, app);
    }
    finish();
  }
}
