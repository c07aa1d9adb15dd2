/*
 * Acts as the single host screen that shows either the sign-in fragment or the switch fragment in
 * one placeholder, choosing between them by whether Firebase has a signed-in user at startup.
 * After that, the fragments drive the swaps through the FragmentCallback methods: accountAdded
 * shows the switch view and accountRemoved returns to sign-in.
 */
package com.rallador.deadmansswitch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallador.deadmansswitch.login.LoginFragment;
import com.rallador.deadmansswitch.switchdisplay.SwitchDisplayFragment;
import com.google.firebase.auth.FirebaseAuth;

public class MainActivity extends AppCompatActivity implements FragmentCallback {
  private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // A null current user means no saved Firebase session, so the sign-in fragment is shown first.
    if (firebaseAuth.getCurrentUser() == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.fragment_placeholder, new LoginFragment())
          .commit();
    } else {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.fragment_placeholder, new SwitchDisplayFragment())
          .commit();
    }
  }

  @Override
  public void accountAdded() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_placeholder, new SwitchDisplayFragment())
        .commit();
  }

  @Override
  public void accountRemoved() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_placeholder, new LoginFragment())
        .commit();
  }
}
