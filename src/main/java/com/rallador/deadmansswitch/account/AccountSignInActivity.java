/*
 * Runs Google sign-in or sign-out as a short-lived activity with no screen of its own and reports
 * the outcome back to whoever launched it. The REQUEST_TYPE extra picks the path. Sign-in opens
 * the Google account picker, trades the returned ID token for a Firebase credential and signs into
 * Firebase. Sign-out signs out of Firebase and then out of the Google client. Every path ends in
 * finishActivity or finishActivityWithUser, which always set RESULT_OK and carry the real outcome
 * in the STATUS_SUCCESS extra.
 */
package com.rallador.deadmansswitch.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.rallador.deadmansswitch.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

public class AccountSignInActivity extends AppCompatActivity {

    // Request type to sign in user
    public static final int SIGN_IN_REQUEST_CODE = 10;
    /**
     * These are the accepted values for the REQUEST_TYPE extra; any other value makes onCreate
     * throw.
     */
    public static final int SIGN_OUT_REQUEST_CODE = 20;

    public static final String REQUEST_TYPE = "request_type";
    public static final String STATUS_SUCCESS = "status_success";
    public static final String FIREBASE_USER_KEY = "firebase_user";

    private static final String LOG_TAG = "AccountSignInActivity";

    /**
     * Request code for the Google picker, private to this activity; onActivityResult ignores
     * results with any other code.
     */
    private static final int RC_SIGN_IN = 1;

    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    private GoogleSignInClient googleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // The client is built before the switch because both googleSignIn and googleSignOut need
        // it.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // A missing extra falls back to sign-in.
        int requestCode = getIntent().getIntExtra(REQUEST_TYPE, SIGN_IN_REQUEST_CODE);
        switch (requestCode) {
            case SIGN_IN_REQUEST_CODE:
                // When recreated, as on rotation, the picker already started answers this one.
                if(savedInstanceState == null) {
                    googleSignIn();
                }
                break;
            case SIGN_OUT_REQUEST_CODE:
                googleSignOut();
                break;
            default:
                throw new IllegalStateException("Unrecognized request code " + requestCode);
        }

        super.onCreate(savedInstanceState);
    }

    private void googleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void googleSignOut() {
        firebaseAuth.signOut();

        Task<Void> signOutTask = googleSignInClient.signOut();

        // Both listeners are registered with this activity, so they are tied to its lifecycle;
        // either outcome ends the activity with the matching status.
        signOutTask.addOnFailureListener(this, (e) -> finishActivity(false));
        signOutTask.addOnSuccessListener(this, (unused) -> finishActivity(true));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != RC_SIGN_IN) {
            return;
        }

        Task<GoogleSignInAccount> accountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when the picker did not yield an account, for example
            // when the user backs out, and that path reports failure.
            GoogleSignInAccount account = accountTask.getResult(ApiException.class);
            Log.d(LOG_TAG, "firebaseAuthWithGoogle:" + account.getId());
            firebaseAuthWithGoogle(account.getIdToken());
        } catch (ApiException e) {
            Log.w(LOG_TAG, "Google sign in failed", e);
            finishActivity(false);
        }
    }

    private void firebaseAuthWithGoogle(String idToken) {
        // Only the ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, (task) -> {
                    if (task.isSuccessful()) {
                        Log.d(LOG_TAG, "signInWithCredential:success");
                        finishActivityWithUser();
                    } else {
                        Log.w(LOG_TAG, "signInWithCredential:failure", task.getException());
                        finishActivity(false);
                    }
                });
    }

    /**
     * Finishes the activity with a simple pass / fail status
     * @param statusSuccess whether the request succeeded
     */
    private void finishActivity(boolean statusSuccess) {
        Intent intent = getIntent();
        intent.putExtra(STATUS_SUCCESS, statusSuccess);
        // RESULT_OK is set even on failure, so callers must read STATUS_SUCCESS rather than the
        // result code. The launching intent is reused, so its REQUEST_TYPE extra comes back as
        // well.
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Finishes the activity with a user account and success status set in the intent
     */
    private void finishActivityWithUser() {
        Intent intent = getIntent();
        // The Firebase user is added as a parcelable extra alongside the success flag.
        intent.putExtra(FIREBASE_USER_KEY, firebaseAuth.getCurrentUser());
        intent.putExtra(STATUS_SUCCESS, true);
        setResult(RESULT_OK, intent);

        finish();
    }
}
