/*
 * Collects app feedback. Five switches record Yes or No answers into a per-instance table, and an
 * edit text takes free text. Send turns the table plus that text into an email body and opens it
 * through a chooser of mail apps. onCreateDialog must run first, since it finds the views and
 * attaches the two listeners that read and write the table. A new instance starts with empty
 * answers.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class FeedbackDialog extends DialogFragment {

    /**
     * Each row is {prompt, answer}, and rows 0 to 4 belong to switchQ1 to switchQ5. The answer
     * starts empty and becomes Yes or No only once its switch changes state, so an untouched
     * switch sends its prompt with no answer.
     */
    String[][] reasonTexts = {{"Recording quality is not good : ", ""},
            {"Not able to save file :", ""},
            {"I don't understand  app design : ", ""},
            {"VoiceOver quality is not good : ", ""},
            {"VoiceOver has background noise : ", ""}};

    Switch reasonSwitch1;
    Switch reasonSwitch2;
    Switch reasonSwitch3;
    Switch reasonSwitch4;
    Switch reasonSwitch5;
    EditText otherReasonInput;
    Button sendButton,cancelButton;

    public static FeedbackDialog newInstance() {

        return new FeedbackDialog();
    }


    /**
     * onDestroy, onResume and onDismiss only call through to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Setup the UI
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_collect_feedback, null);

        reasonSwitch1 = (Switch) view.findViewById(R.id.switchQ1);
        reasonSwitch2 = (Switch) view.findViewById(R.id.switchQ2);
        reasonSwitch3 = (Switch) view.findViewById(R.id.switchQ3);
        reasonSwitch4 = (Switch) view.findViewById(R.id.switchQ4);
        reasonSwitch5 = (Switch) view.findViewById(R.id.switchQ5);

        otherReasonInput = (EditText) view.findViewById(R.id.otherReason);


        // All five switches share one listener, which tells them apart by view id.
        reasonSwitch1.setOnCheckedChangeListener(checkedListener);
        reasonSwitch2.setOnCheckedChangeListener(checkedListener);
        reasonSwitch3.setOnCheckedChangeListener(checkedListener);
        reasonSwitch4.setOnCheckedChangeListener(checkedListener);
        reasonSwitch5.setOnCheckedChangeListener(checkedListener);

        cancelButton = (Button) view.findViewById(R.id.cancelFeeback);
        sendButton = (Button) view.findViewById(R.id.sendFeedback);

        // Both buttons share one listener that branches on view id; the AlertDialog itself gets no
        // buttons.
        cancelButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);

        builder.setView(view);

        return builder.create();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancelFeeback:
                    dismiss();

                    break;

                case R.id.sendFeedback:
                    // Each row becomes prompt + answer + the platform line separator. Example:
                    // with only switch 1 turned on, the body starts with the line "Recording
                    // quality is not good : Yes", then "Not able to save file :" with an empty
                    // answer, and so on through row 5.
                    String str1 = reasonTexts[0][0];
                    str1 += reasonTexts[0][1];
                    str1 += System.getProperty("line.separator");

                    String str2 = reasonTexts[1][0];
                    str2 += reasonTexts[1][1];
                    str2 += System.getProperty("line.separator");

                    String str3 = reasonTexts[2][0];
                    str3 += reasonTexts[2][1];
                    str3 += System.getProperty("line.separator");

                    String str4 = reasonTexts[3][0];
                    str4 += reasonTexts[3][1];
                    str4 += System.getProperty("line.separator");

                    String str5 = reasonTexts[4][0];
                    str5 += reasonTexts[4][1];
                    str5 += System.getProperty("line.separator");

                    // The free text is appended last with no label or separator; an empty field
                    // adds nothing.
                    String str6 = otherReasonInput.getText().toString();
                    String txt = str1+str2+str3+str4+str5+str6;
                    sendEmail(txt);
                    break;

            }
        }
    };

    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Both states are written, so turning a switch on and back off leaves "No", not the
            // empty starting value.
            switch (buttonView.getId()) {
                case R.id.switchQ1:
                    if (isChecked)
                        reasonTexts[0][1] = "Yes";
                    else
                        reasonTexts[0][1] = "No";

                    break;
                case R.id.switchQ2:
                    if (isChecked)
                        reasonTexts[1][1] = "Yes";
                    else
                        reasonTexts[1][1] = "No";

                    break;
                case R.id.switchQ3:
                    if (isChecked)
                        reasonTexts[2][1] = "Yes";
                    else
                        reasonTexts[2][1] = "No";

                    break;
                case R.id.switchQ4:
                    if (isChecked)
                        reasonTexts[3][1] = "Yes";
                    else
                        reasonTexts[3][1] = "No";

                    break;
                case R.id.switchQ5:
                    if (isChecked)
                        reasonTexts[4][1] = "Yes";
                    else
                        reasonTexts[4][1] = "No";

                    break;
                default:
                    break;
            }
        }
    };


    public void sendEmail(String body)
    {
        // The address, subject and body are each URI-encoded into one mailto URI. ACTION_SENDTO
        // with that data limits the chooser to apps that handle mailto.
        String emailId = "feedback@mail.example";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(emailId) + "?subject=" + Uri.encode("User Feedback") + "&body=" + Uri.encode(body)));
        startActivity(Intent.createChooser(emailIntent, "Send Feedback ..."));

        // dismiss() runs right after the chooser is started, without waiting for the mail to be sent.
        dismiss();
    }

}
