/*
 * Form for creating or replacing the user's switch. onViewCreated binds the fields and fills them
 * from the arguments SwitchDisplayFragment.editSwitch passes: the comma-joined recipients split
 * into up to three boxes, the message, and the reset duration mapped to one of five day buttons.
 * Save runs validate, then sends createSwitch with the user id, the chosen duration in
 * milliseconds, the three boxes joined by commas and the message. On success the fragment leaves
 * through onBackPressed, and cancel leaves the same way without a request.
 */
package com.rallador.deadmansswitch.switchdisplay;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rallador.deadmansswitch.R;
import com.rallador.deadmansswitch.apiservice.ApiService;
import com.rallador.deadmansswitch.apiservice.ApiServiceFactory;
import com.rallador.deadmansswitch.apiservice.Switch;
import com.google.android.gms.common.util.Strings;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * {@link Fragment} subclass to create or update the dead man's switch of the signed-in user.
 */
public class SwitchEditorFragment extends Fragment {
    private static final String TAG = "SwitchEditorFragment";

    /**
     * Argument keys shared with SwitchDisplayFragment.editSwitch; only the reset duration,
     * recipients and message are read here.
     */
    final static String RESET_DURATION_MILLIS_KEY = "RESET_DURATION_MILLIS";
    final static String EXPIRY_TIMESTAMP_MILLIS_KEY = "EXPIRY_TIMESTAMP_MILLIS";
    final static String RECIPIENTS_KEY = "RECIPIENTS";
    final static String MESSAGE_KEY = "MESSAGE";
    final static String TIME_LEFT_MILLIS_KEY = "TIME_LEFT_MILLIS";

    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private ApiService apiService;
    /**
     * Holds the save request's subscription so onDestroyView can drop it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private EditText recipientEmail1;
    private EditText recipientEmail2;
    private EditText recipientEmail3;
    private EditText message;

    private RadioGroup radioGroup;
    private MaterialRadioButton oneDay;
    private MaterialRadioButton sevenDays;
    private MaterialRadioButton thirtyDays;
    private MaterialRadioButton sixtyDays;
    private MaterialRadioButton ninetyDays;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        apiService = ApiServiceFactory.getApiService();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recipientEmail1 = view.findViewById(R.id.recipient1);
        recipientEmail2 = view.findViewById(R.id.recipient2);
        recipientEmail3 = view.findViewById(R.id.recipient3);
        message = view.findViewById(R.id.message);

        radioGroup = view.findViewById(R.id.durationRadioGroup);
        oneDay = view.findViewById(R.id.oneDayButton);
        sevenDays = view.findViewById(R.id.sevenDayButton);
        thirtyDays = view.findViewById(R.id.thirtyDaysButton);
        sixtyDays = view.findViewById(R.id.sixtyDaysButton);
        ninetyDays = view.findViewById(R.id.ninetyDaysButton);

        Button saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!validate()) {
                    return;
                }

                // One create call serves both new and edited switches and sends the whole form
                // each time.
                apiService.createSwitch(
                                firebaseAuth.getCurrentUser().getUid(),
                                TimeUnit.DAYS.toMillis(getNumDays(radioGroup.getCheckedRadioButtonId())),
                                getRecipientEmails(),
                                message.getText().toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CreateSwitchSubscriber());
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        // Leaves without saving, the same way a successful save does.
        cancelButton.setOnClickListener(view1 -> getActivity().onBackPressed());

        // Opened from the create path, the fragment has no arguments, so an empty Bundle is used
        // and each lookup below returns null or 0.
        Bundle arguments = getArguments() == null ? new Bundle() : getArguments();

        List<String> emails = new ArrayList<>();
        if(arguments.getString(RECIPIENTS_KEY) != null) {
            emails = Arrays.asList(getArguments().getString(RECIPIENTS_KEY).split(","));
        }

        // Only the first three entries are used, and any more are ignored.
        if(emails.size() >= 1) {
            recipientEmail1.setText(emails.get(0));
        }
        if(emails.size() >= 2) {
            recipientEmail2.setText(emails.get(1));
        }
        if(emails.size() >= 3) {
            recipientEmail3.setText(emails.get(2));
        }

        if(arguments.getString(MESSAGE_KEY) != null) {
            String messageText = arguments.getString(MESSAGE_KEY);
            message.setText(messageText);
        }

        // getLong returns 0 for a missing key, so 0 means no duration was passed. toDays
        // truncates, so 7.5 days checks the seven-day button. Any other day count checks no
        // button, and the user must pick one before saving.
        if(arguments.getLong(RESET_DURATION_MILLIS_KEY) != 0) {
            long resetDuration = arguments.getLong(RESET_DURATION_MILLIS_KEY);
            long resetDays = TimeUnit.MILLISECONDS.toDays(resetDuration);
            if(resetDays == 1) {
                oneDay.setChecked(true);
            } else if(resetDays == 7) {
                sevenDays.setChecked(true);
            } else if(resetDays == 30) {
                thirtyDays.setChecked(true);
            } else if(resetDays == 60) {
                sixtyDays.setChecked(true);
            } else if(resetDays == 90) {
                ninetyDays.setChecked(true);
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A save still under way must not answer a fragment that has left.
        disposables.clear();
        super.onDestroyView();
    }

    /**
     * Maps a radio button id to its day count. Any other id, including -1 for no selection, throws
     * AssertionError, which validate prevents by checking the selection first.
     */
    private static long getNumDays(int buttonId) {
        switch(buttonId) {
            case R.id.oneDayButton:
                return 1;
            case R.id.sevenDayButton:
                return 7;
            case R.id.thirtyDaysButton:
                return 30;
            case R.id.sixtyDaysButton:
                return 60;
            case R.id.ninetyDaysButton:
                return 90;
            default:
                throw new AssertionError("UNexpected resource id " + buttonId);
        }
    }

    private String getRecipientEmails() {
        return recipientEmail1.getText() + "," + recipientEmail2.getText() + "," + recipientEmail3.getText();
    }

    /**
     * Empty text counts as valid, so unused boxes pass; text of only spaces is not empty and fails
     * the pattern.
     */
    public static boolean isValidEmailField(String email) {
        return email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Stops at the first failure so only one toast shows. The order is: message not blank, at
     * least one recipient not blank, then each box empty or well formed, then a duration chosen.
     */
    private boolean validate() {
        if(Strings.isEmptyOrWhitespace(message.getText().toString())) {
            Toast.makeText(getContext(), R.string.no_message_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Blank means empty or only whitespace, so at least one box must hold some visible text.
        if(Strings.isEmptyOrWhitespace(recipientEmail1.getText().toString())
                && Strings.isEmptyOrWhitespace(recipientEmail2.getText().toString())
                && Strings.isEmptyOrWhitespace(recipientEmail3.getText().toString())) {
            Toast.makeText(getContext(), R.string.no_recipients_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!isValidEmailField(recipientEmail1.getText().toString())) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.email_format_error, recipientEmail1.getText().toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!isValidEmailField(recipientEmail2.getText().toString())) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.email_format_error, recipientEmail2.getText().toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!isValidEmailField(recipientEmail3.getText().toString())) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.email_format_error, recipientEmail3.getText().toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // -1 is the value RadioGroup gives when no button is checked.
        if(radioGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getContext(), R.string.no_duration_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private final class CreateSwitchSubscriber implements SingleObserver<Switch> {
        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onSuccess(Switch newSwitch) {
            Log.d(TAG, "Switch updated");
            // Pops this fragment off the back stack back to SwitchDisplayFragment, whose onStart
            // loads the saved switch.
            getActivity().onBackPressed();
        }

        @Override
        public void onError(Throwable e) {
            // On error the form stays open with what was entered, so Save can be pressed again.
            Toast.makeText(getContext(), "Failed to update switch", Toast.LENGTH_LONG).show();
            Log.e(TAG, e.toString());
        }
    }
}
