/*
 * Sends each new messaging token to the backend for the signed-in user. onNewToken hands the token
 * to registerToken, which drops it when no user is signed in and otherwise sends the user id and
 * token through the API service on an IO thread; LoggingObserver only logs the outcome.
 */
package com.rallador.deadmansswitch.notification;

import android.util.Log;

import com.rallador.deadmansswitch.apiservice.ApiServiceFactory;
import com.rallador.deadmansswitch.apiservice.Mutation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DmsFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "DmsFirebaseMessaging";
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    public DmsFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        registerToken(token);
    }

    void registerToken(String token) {
        // A token that arrives before sign-in is discarded rather than kept, so this class never
        // sends it later.
        if(firebaseAuth.getCurrentUser() == null) {
            Log.d(TAG, "Dropping token registration ");
            return;
        }
        // The reply is not moved to the main thread because the observer only writes to the log.
        ApiServiceFactory.getApiService()
                .registerToken(firebaseAuth.getCurrentUser().getUid(), token)
                .subscribeOn(Schedulers.io())
                .subscribe(new LoggingObserver());
    }

    /**
     * Static, so it holds no reference to the service instance; the disposable it receives is not
     * kept.
     */
    private static final class LoggingObserver implements SingleObserver<Mutation> {
        @Override
        public void onSubscribe(Disposable d) {}

        @Override
        public void onSuccess(Mutation mutation) {
            Log.d(TAG, "Successfully updated token");
        }

        @Override
        public void onError(Throwable e) {
            Log.e(TAG, "Failed to update token");
        }
    }
}
