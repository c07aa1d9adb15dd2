/*
 * Shows the signed-in user's switch and carries out the actions on it. onStart shows the pending
 * layout and calls refreshSwitch; GetSwitchSubscriber stores the reply in aSwitch and then either
 * shows the create screen or derives a SwitchStatus, from which updateSwitchStatus sets the
 * buttons and starts or stops a CountDownTimer. Reset, delete, pause and resume each send a
 * request whose DefaultSwitchSubscriber calls refreshSwitch again, so the screen is redrawn from
 * the server's reply. Edit opens SwitchEditorFragment with the current values, and sign-out goes
 * through AccountSignInActivity and reports to the host through FragmentCallback. Every request
 * subscription goes into one CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.rallador.deadmansswitch.switchdisplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.rallador.deadmansswitch.FragmentCallback;
import com.rallador.deadmansswitch.R;
import com.rallador.deadmansswitch.account.AccountSignInActivity;
import com.rallador.deadmansswitch.apiservice.ApiService;
import com.rallador.deadmansswitch.apiservice.ApiServiceFactory;
import com.rallador.deadmansswitch.apiservice.Switch;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * {@link Fragment} subclass that displays the dead man's switch of the signed-in user.
 */
public class SwitchDisplayFragment extends Fragment {
    private static final String TAG = "SwitchDisplayFragment";
    /**
     * Request code for the sign-out activity; onActivityResult acts only on results that carry it.
     */
    private static final int ACCOUNT_SIGN_OUT = 1;

    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private ApiService apiService;
    private FragmentCallback fragmentCallback;
    /**
     * Last switch loaded from the server. It is null before the first load, when the user has no
     * switch, and after sign-out. editSwitch and startRunningClock read it.
     */
    private Switch aSwitch;
    private Button editSwitchButton;
    private Button deleteSwitchButton;
    private Button resetSwitchButton;
    private TextView timeLeftView;
    private TextView switchStatusView;
    /**
     * Exactly one of these two layouts is visible at a time; showLoaded switches between them.
     */
    private View loadedLayout;
    private View pendingLayout;
    private Button pauseResumeSwitchButton;

    /**
     * The one running clock. startRunningClock cancels the old timer before it makes a new one, so
     * two timers never write into timeLeftView at once.
     */
    private CountDownTimer countDownTimer;
    /**
     * Holds the subscriptions of GetSwitchSubscriber and DefaultSwitchSubscriber. clear disposes
     * them and leaves the container usable, so requests made after the view is recreated are still
     * collected.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Fetched once here; every request this fragment makes goes through this service.
        apiService = ApiServiceFactory.getApiService();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart runs after onViewCreated, so the layout fields are already bound. The pending
        // layout stays until GetSwitchSubscriber calls showLoaded(true).
        showLoaded(false);
        refreshSwitch();
        super.onStart();
    }

    @Override
    public void onStop() {
        // onStart reloads the switch, which starts the clock again.
        killClock();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Requests still under way must not answer a screen that has gone.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_display, container, false);
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement FragmentCallback; if it does not, this cast throws
        // ClassCastException at attach.
        fragmentCallback = (FragmentCallback)context;
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Each view is looked up once and kept in a field; the update methods expect these fields
        // to be set before any reply arrives.
        loadedLayout = view.findViewById(R.id.switchLoadedLayout);
        pendingLayout = view.findViewById(R.id.switchLoadingLayout);
        switchStatusView = view.findViewById(R.id.switchStatus);
        timeLeftView = view.findViewById(R.id.timeLeft);

        Button accountButton = view.findViewById(R.id.signOutButton);
        accountButton.setOnClickListener(v -> {
            showSignoutDialog();
        });

        editSwitchButton = view.findViewById(R.id.editButton);
        editSwitchButton.setOnClickListener(v -> {editSwitch();});

        resetSwitchButton = view.findViewById(R.id.resetButton);
        // Reset is the first action of this button. showSwitchInitializationUi swaps it for
        // editSwitch, and updateSwitchStatus puts it back.
        resetSwitchButton.setOnClickListener(view1 -> resetSwitch());

        // No listener is set here; initPauseButton or initResumeButton sets one when a status is
        // shown.
        pauseResumeSwitchButton = view.findViewById(R.id.pauseButton);
        deleteSwitchButton = view.findViewById(R.id.deleteButton);
        deleteSwitchButton.setOnClickListener(v -> {
            showDeleteDialog();
        });
        super.onViewCreated(view, savedInstanceState);
    }

    private void showDeleteDialog() {
        // Both dialog buttons share one listener, and which tells them apart. Only the positive
        // button sends a request.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // On success, DefaultSwitchSubscriber reloads the switch, so the screen then
                    // shows whatever the server returns after the delete.
                    apiService.deleteSwitch(firebaseAuth.getCurrentUser().getUid(), true)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DefaultSwitchSubscriber());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .show();
    }

    private void showSignoutDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // AccountSignInActivity does the sign-out. REQUEST_TYPE tells it which request
                    // this is, and its answer returns to onActivityResult under ACCOUNT_SIGN_OUT.
                    Intent intent = new Intent(getContext(), AccountSignInActivity.class);
                    intent.putExtra(AccountSignInActivity.REQUEST_TYPE, AccountSignInActivity.SIGN_OUT_REQUEST_CODE);
                    startActivityForResult(intent, ACCOUNT_SIGN_OUT);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .show();

    }

    private void editSwitch() {
        // With no loaded switch, the editor opens without arguments, which is the create case;
        // otherwise the current values fill in its form.
        Fragment switchEditorFragment = new SwitchEditorFragment();
        if(aSwitch != null) {
            Bundle bundle = new Bundle();
            // These keys are SwitchEditorFragment's constants. The editor reads back only the
            // reset duration, the recipients and the message.
            bundle.putLong(SwitchEditorFragment.RESET_DURATION_MILLIS_KEY, aSwitch.getResetDurationMillis());
            bundle.putLong(SwitchEditorFragment.EXPIRY_TIMESTAMP_MILLIS_KEY, aSwitch.getExpiryTimestampMillis());
            bundle.putString(SwitchEditorFragment.RECIPIENTS_KEY, aSwitch.getRecipients());
            bundle.putString(SwitchEditorFragment.MESSAGE_KEY, aSwitch.getMessage());
            bundle.putLong(SwitchEditorFragment.TIME_LEFT_MILLIS_KEY, aSwitch.getTimeLeftMillis());
            switchEditorFragment.setArguments(bundle);
        }

        // The editor replaces this fragment in the placeholder and goes on the back stack, so
        // Back, cancel or a save returns here, and onStart then reloads the switch.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_placeholder, switchEditorFragment, "findThisFragment")
                .addToBackStack(null)
                .commit();
    }

    private void resetSwitch() {
        // The reply goes through DefaultSwitchSubscriber, which reloads the switch and so restarts
        // the clock from the new time left.
        apiService.resetSwitch(firebaseAuth.getCurrentUser().getUid(), /*resetSwitch=*/true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSwitchSubscriber());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other request code, or a cancelled result, is ignored.
        if(requestCode == ACCOUNT_SIGN_OUT && resultCode == Activity.RESULT_OK) {
            // Sign-out counts as done only when the activity reports success and FirebaseAuth no
            // longer has a current user; a failure in either check shows the toast.
            boolean success = intent.getBooleanExtra(AccountSignInActivity.STATUS_SUCCESS, /*default=*/false);
            boolean loggedIn = firebaseAuth.getCurrentUser() != null;
            if(success && !loggedIn) {
                // aSwitch is cleared so no value from the signed-out account remains in this
                // fragment before the host is told.
                aSwitch = null;
                fragmentCallback.accountRemoved();
            } else {
                Toast.makeText(getContext(), "Account sign out failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Splits the time left into whole days, hours, minutes and seconds, taking each unit off in
     * turn. For example, 90,061,000 ms is 1 day with 3,661,000 ms left, then 1 hour, 1 minute and
     * 1 second, shown as "1 days and 01:01:01". Since whole days are removed first, the hours stay
     * within 0 to 23.
     */
    private void updateClockDisplay(long timeLeftMillis) {
        long days = TimeUnit.MILLISECONDS.toDays(timeLeftMillis);
        timeLeftMillis -= TimeUnit.DAYS.toMillis(days);

        long hours = TimeUnit.MILLISECONDS.toHours(timeLeftMillis);
        timeLeftMillis -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeftMillis);
        timeLeftMillis -= TimeUnit.MINUTES.toMillis(minutes);

        // Milliseconds under a whole second are dropped, so 1,999 ms shows as 00:00:01.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeftMillis);

        StringBuilder builder = new StringBuilder();
        if(days != 0) {
            builder.append(String.valueOf(days) + " days and ");
        }
        // Locale.US keeps the digits ASCII and the padding fixed whatever the device locale is.
        builder.append(String.format(Locale.US, "%02d", hours)
                + ":" + String.format(Locale.US, "%02d", minutes) + ":"
                + String.format(Locale.US, "%02d", seconds));
        timeLeftView.setText(builder);
    }

    /**
     * Shown when the server reports no switch. Only the status label and a Create button stay, and
     * Create opens the editor instead of resetting.
     */
    private void showSwitchInitializationUi() {
        // Create switch.
        editSwitchButton.setVisibility(View.GONE);
        pauseResumeSwitchButton.setVisibility(View.GONE);
        deleteSwitchButton.setVisibility(View.GONE);

        switchStatusView.setVisibility(View.VISIBLE);
        switchStatusView.setText(R.string.app_name);
        switchStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorActive));

        timeLeftView.setVisibility(View.GONE);
        resetSwitchButton.setVisibility(View.VISIBLE);
        resetSwitchButton.setText("Create");
        // This replaces the Reset listener set in onViewCreated; updateSwitchStatus restores it
        // once a switch exists.
        resetSwitchButton.setOnClickListener(view -> editSwitch());
    }

    private void refreshSwitch() {
        // Each call subscribes a new GetSwitchSubscriber. The reply comes back on the main thread
        // because the subscriber changes views.
        apiService.getSwitch(firebaseAuth.getCurrentUser().getUid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new GetSwitchSubscriber());
    }

    /**
     * true shows the switch layout and hides the pending one; false does the opposite.
     */
    private void showLoaded(boolean isLoaded) {
        loadedLayout.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
        pendingLayout.setVisibility(isLoaded ? View.GONE : View.VISIBLE);
    }

    /**
     * The lines after the switch run for every status. They restore the Reset label and listener
     * that showSwitchInitializationUi replaced; each case sets whether the reset button shows.
     */
    void updateSwitchStatus(SwitchStatus status) {
        switch(status) {
            case ACTIVE:
                resetSwitchButton.setVisibility(View.VISIBLE);
                switchStatusView.setText("ACTIVE");
                switchStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorActive));
                pauseResumeSwitchButton.setVisibility(View.VISIBLE);
                initPauseButton();
                timeLeftView.setVisibility(View.VISIBLE);
                // startRunningClock reads aSwitch, which GetSwitchSubscriber sets just before it
                // calls this method.
                startRunningClock();
                break;
            case TRIGGERED:
                switchStatusView.setText("TRIGGERED");
                resetSwitchButton.setVisibility(View.GONE);
                switchStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDispatched));
                pauseResumeSwitchButton.setVisibility(View.GONE);
                timeLeftView.setVisibility(View.GONE);

                // A triggered switch has no countdown, so any running clock is stopped and its
                // view hidden.
                killClock();
                break;
            case PAUSED:
                switchStatusView.setText("PAUSED");
                resetSwitchButton.setVisibility(View.VISIBLE);
                switchStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPaused));
                pauseResumeSwitchButton.setVisibility(View.VISIBLE);
                initResumeButton();

                if(countDownTimer != null) {
                    countDownTimer.cancel();
                }
                timeLeftView.setVisibility(View.GONE);

                killClock();
                break;
            case DISPATCHED:
                resetSwitchButton.setVisibility(View.GONE);
                switchStatusView.setText("DISPATCHED");
                switchStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDispatched));
                pauseResumeSwitchButton.setVisibility(View.GONE);
                timeLeftView.setVisibility(View.GONE);

                // Stops the clock, as in the triggered case, since a dispatched switch also shows
                // no countdown.
                killClock();
                break;
        }
        switchStatusView.setVisibility(View.VISIBLE);
        editSwitchButton.setText("Update");
        resetSwitchButton.setText("Reset");
        resetSwitchButton.setOnClickListener(v -> resetSwitch());
    }

    /**
     * Cancelling a CountDownTimer that is already cancelled has no effect, so calls from onStop
     * and from updateSwitchStatus may overlap.
     */
    private void killClock() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void startRunningClock() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Counts down from the time left in the last reply, ticking each second. The display is
        // not checked against the server again until the next refreshSwitch. onFinish does
        // nothing, so the view keeps its last tick when time runs out.
        countDownTimer = new CountDownTimer(aSwitch.getTimeLeftMillis(), 1000L) {
            public void onTick(long millisUntilFinished) {
                updateClockDisplay(millisUntilFinished);
            }

            public void onFinish() {}
        }.start();
    }

    /**
     * Sends pause=false. The reply goes through DefaultSwitchSubscriber, whose reload shows PAUSED
     * or ACTIVE again, and so this label changes only after the server answers.
     */
    void initResumeButton() {
        pauseResumeSwitchButton.setText("Resume");
        pauseResumeSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiService.pauseSwitch(firebaseAuth.getCurrentUser().getUid(), /*pause=*/false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DefaultSwitchSubscriber());
            }
        });
    }

    /**
     * Counterpart of initResumeButton that sends pause=true; the button becomes Resume after the
     * reload if the server reports the switch as paused.
     */
    void initPauseButton() {
        pauseResumeSwitchButton.setText("Pause");
        pauseResumeSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiService.pauseSwitch(firebaseAuth.getCurrentUser().getUid(), /*pause=*/true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DefaultSwitchSubscriber());
            }
        });
    }

    /**
     * Display states that getSwitchStatus derives from the switch's fields; the server sends no
     * status value of its own.
     */
    enum SwitchStatus {
        ACTIVE,
        PAUSED,
        TRIGGERED,
        DISPATCHED;
    }

    private final class GetSwitchSubscriber implements SingleObserver<Switch> {
        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onSuccess(Switch newSwitch) {
            showLoaded(true);
            // A reply with no user id is taken to mean the user has no switch yet.
            if(newSwitch.getUserId() == null) {
                aSwitch = null;
                showSwitchInitializationUi();
                return;
            }

            aSwitch = newSwitch;
            SwitchStatus status = getSwitchStatus(newSwitch);
            updateSwitchStatus(status);
        }

        @Override
        public void onError(Throwable e) {
            Log.e(TAG, e.toString());
            // On error the pending layout stays visible, because showLoaded(true) runs only on
            // success.
            Toast.makeText(getContext(), "Failed to load", Toast.LENGTH_SHORT).show();
        }

        /**
         * Checks run in priority order: dispatched comes first, then an expired time left, then
         * paused. For example, a paused switch with 0 ms left shows TRIGGERED.
         */
        private SwitchStatus getSwitchStatus(Switch aSwitch) {
            SwitchStatus status;
            if(aSwitch.getDispatched()) {
                status = SwitchStatus.DISPATCHED;
            } else if(aSwitch.getTimeLeftMillis() <= 0) {
                // The switch has expired.
                status = SwitchStatus.TRIGGERED;
            } else if(aSwitch.getPaused()) {
                status = SwitchStatus.PAUSED;
            } else {
                // Not paused and not triggered.
                status = SwitchStatus.ACTIVE;
            }
            return status;
        }
    }

    /**
     * Shared by reset, delete, pause and resume; each of them ends in a fresh load of the switch.
     */
    private final class DefaultSwitchSubscriber implements SingleObserver<Switch> {
        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onSuccess(Switch switchValue) {
            // A reply with no user id is reported to the user, but the switch is still reloaded
            // below.
            if(switchValue.getUserId() == null) {
                Toast.makeText(getContext(), "Unable to fulfill request", Toast.LENGTH_LONG).show();
            }
            // Refresh the switch using the new expiration time.
            showLoaded(false);
            refreshSwitch();
        }

        @Override
        public void onError(Throwable e) {
            Log.e(TAG, e.toString());
            // On error nothing is reloaded, and the screen keeps its current state.
            Toast.makeText(getContext(), "Unable to fulfill request", Toast.LENGTH_LONG).show();
        }
    }
}
