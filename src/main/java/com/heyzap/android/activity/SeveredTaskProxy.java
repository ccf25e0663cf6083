/*
 * onCreate either forwards at once or asks for a login with the "prompt" extra; the login
 * callbacks then forward to or drop the redirect. Every path finishes this activity, so it never
 * stays on the back stack.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;

// Launches the "redirect" intent, optionally after requiring a login first.
public class SeveredTaskProxy extends HeyzapActivity {

  Intent redirect;

  @Override
  public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
    
    redirect = (Intent) getIntent().getParcelableExtra("redirect");
    
    if (getIntent().getBooleanExtra("require_login", false)) {
      login(getIntent().getStringExtra("prompt"));
    } else {
      startActivity(redirect);
      finish();
    }
  }

  @Override
  public void onLoginComplete(int reqCode, int resCode){
    startActivity(redirect);
    finish();
  }

  @Override
  public void onLoginCancelled(int reCode){
    finish();
  }

}
