/*
 * Shows the Google sign-in button and launches AccountSignInActivity for the sign-in flow. On a
 * successful result it tells the host activity to switch views and registers this device's
 * Firebase messaging token with the switch API. The host must implement FragmentCallback, because
 * onAttach casts it. The ApiService is created in onCreate and used only later, from
 * registerToken, after sign-in.
 */
package com.rallador.deadmansswitch.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rallador.deadmansswitch.FragmentCallback;
import com.rallador.deadmansswitch.R;
import com.rallador.deadmansswitch.account.AccountSignInActivity;
import com.rallador.deadmansswitch.apiservice.ApiService;
import com.rallador.deadmansswitch.apiservice.ApiServiceFactory;
import com.rallador.deadmansswitch.apiservice.Mutation;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LoginFragment extends Fragment {

    /**
     * Request code for the sign-in activity; onActivityResult ignores results with any other code.
     */
    private static final int ACCOUNT_SIGN_IN = 1;
    private static final String TAG = "LoginFragment";

    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    private FragmentCallback fragmentCallback;
    private ApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        apiService = ApiServiceFactory.getApiService();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SignInButton signInButton = view.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REQUEST_TYPE is set explicitly to the sign-in code, though AccountSignInActivity
                // would also default to it.
                Intent accountIntent = new Intent(getContext(), AccountSignInActivity.class);
                accountIntent.putExtra(AccountSignInActivity.REQUEST_TYPE, AccountSignInActivity.SIGN_IN_REQUEST_CODE);
                // The fragment's own startActivityForResult is used so that the result comes back
                // to this fragment's onActivityResult.
                startActivityForResult(accountIntent, ACCOUNT_SIGN_IN);
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host activity does not implement FragmentCallback.
        fragmentCallback = (FragmentCallback) context;
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than RESULT_OK, such as the user pressing back before the sign-in
        // activity finishes, is ignored. AccountSignInActivity itself returns RESULT_OK for both
        // success and failure.
        if (requestCode != ACCOUNT_SIGN_IN || resultCode != Activity.RESULT_OK) {
            // Do nothing
        } else {
            boolean status = data.getBooleanExtra(AccountSignInActivity.STATUS_SUCCESS, false);
            // Both the status extra and a live Firebase user are required; a missing extra reads
            // as false.
            boolean signedIn = (firebaseAuth.getCurrentUser() != null);

            // accountAdded runs first to swap the views; registerToken then uses only this
            // fragment's service and auth fields, not its views.
            if (status && signedIn) {
                // If sign in was successful then add the current account fragment
                fragmentCallback.accountAdded();

                // Register the user with the instance token
                registerToken();
            } else {
                // Otherwise tell the user that sign in failed
                Toast.makeText(getContext(), "Account sign in failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void registerToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // The token is posted under the signed-in user's Firebase uid. subscribeOn
                    // moves the network call to the io scheduler, and with no observeOn the result
                    // callbacks, which only log, run there too.
                    apiService.registerToken(firebaseAuth.getCurrentUser().getUid(), token)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new SingleObserver<Mutation>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onSuccess(Mutation mutation) {
                                    Log.d(TAG, "Successfully updated notification token");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e(TAG, "Failed to update notification token");
                                }
                            });
                });
    }
}
