/*
 * Shows a feedback form of five yes/no switches plus a free-text box, and turns the answers into a
 * prefilled email. Each switch writes its answer into the Queries table through one shared
 * listener. Pressing send reads that table and the text box, joins them into a message body and
 * hands it to composeFeedback, which opens an email chooser and closes the dialog. The send and
 * cancel buttons come from the inflated layout, not from the AlertDialog builder, so the dialog
 * stays open until one of them calls dismiss.
 */
package com.zalrefen.sing.dialog;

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

public class CollectFeedback extends DialogFragment {

    private static String TAG ="UserFeedback";
    private static String mPositive= "";
    private static String mNegative= "";
    Switch q1, q2, q3, q4, q5;
    /**
     * Each row pairs a question label with its answer. Every answer starts as an empty string and
     * only becomes "Yes" or "No" once its switch fires a change, so a question the user never
     * touched is sent with a blank answer.
     */
    String[][] Queries= new String[][] {{"Recording quality is not good : ",""},
            {"Not able to save file :" ,""},{"I don't understand  app design : ",""},
            {"VoiceOver quality is not good : ",""},{"VoiceOver has background noise : ",""}};
    EditText otherReasons;
    Button btnNegative, btnPositive;
    private View.OnClickListener btnListener = new  View.OnClickListener () {
        @Override
        public void onClick (View v) {
            switch(v.getId()) {
                case R.id.sendFeedback:
                    String q1to1= Queries[0][0];
                    String q1answer= Queries[0][1];

                    // All the later assignments to nl read the same system property, so every
                    // question in the body is separated by the platform line separator.
                    String nl= System.getProperty("line.separator");
                    String q2to1= Queries[1][0];
                    String q2answer= Queries[1][1];

                    nl= System.getProperty("line.separator");
                    String q3to1= Queries[2][0];
                    String q3answer= Queries[2][1];
                    nl= System.getProperty("line.separator");

                    String q4to1= Queries[3][0];
                    String q4answer= Queries[3][1];

                    nl= System.getProperty("line.separator");
                    String q5to1= Queries[4][0];
                    String q5answer= Queries[4][1];
                    nl= System.getProperty("line.separator");

                    String others= otherReasons.getText().toString() ;

                    // Example: if only the first switch was turned on and the text box is empty,
                    // the body starts with "Recording quality is not good : Yes". The next line is
                    // "Not able to save file :" with nothing after it, and the body ends with a
                    // trailing separator.
                    composeFeedback(q1to1+q1answer+nl+q2to1+q2answer+nl+q3to1+q3answer+nl+q4to1+q4answer+nl+q5to1+q5answer+nl+others);

                    break;
                case R.id.cancelFeeback:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * One listener serves all five switches and picks the row to update by the view id, so switch
     * N always writes row N-1.
     */
    public CompoundButton.OnCheckedChangeListener switchListenr = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch(buttonView.getId()){
                case R.id.switchQ1:
                    if(isChecked)Queries[0][1] = "Yes";
                    else Queries[0][1] = "No";
                    break;
                case R.id.switchQ2:
                    if(isChecked)Queries[1][1] = "Yes";
                    else Queries[1][1] = "No";
                    break;
                case R.id.switchQ3:
                    if(isChecked)Queries[2][1] = "Yes";
                    else Queries[2][1] = "No";
                    break;
                case R.id.switchQ4:
                    if(isChecked)Queries[3][1]= "Yes";
                    else Queries[3][1] = "No";
                    break;
                case R.id.switchQ5:
                    if(isChecked) Queries[4][1] = "Yes";
                    else  Queries[4][1]= "No";
                    break;
            }
        }
    };

    public CollectFeedback() {
        // Required empty public constructor
    }

    public static CollectFeedback newInstance() {
        return new CollectFeedback();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Views must be looked up and listeners attached here, before create, because the click
        // handlers read the switches' answers and otherReasons directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_collect_feedback, null);

        q1= (Switch)view.findViewById(R.id.switchQ1);
        q2 = (Switch)view.findViewById(R.id.switchQ2);
        q3 = (Switch)view.findViewById(R.id.switchQ3);
        q4 = (Switch)view.findViewById(R.id.switchQ4);
        q5 = (Switch)view.findViewById(R.id.switchQ5);
        otherReasons =(EditText)view.findViewById(R.id.otherReason);

        q1.setOnCheckedChangeListener(switchListenr);
        q2.setOnCheckedChangeListener(switchListenr);
        q3.setOnCheckedChangeListener(switchListenr);
        q4.setOnCheckedChangeListener(switchListenr);
        q5.setOnCheckedChangeListener(switchListenr);

        btnNegative=(Button)view.findViewById(R.id.cancelFeeback);
        btnPositive=(Button)view.findViewById(R.id.sendFeedback);

        btnNegative.setOnClickListener(btnListener);
        btnPositive.setOnClickListener(btnListener);

        builder.setView(view);
        return builder.create();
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
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject and body are
     * run through Uri.encode so that spaces, newlines and the question text's colons survive in
     * the query string; for example "a b" becomes "a%20b". The dialog is dismissed right after the
     * chooser starts.
     */
    public void composeFeedback(String body) {
        Intent emailIntent= new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"+ Uri.encode("feedback@mail.example")+
                "?subject="+Uri.encode("User Feedback" )+"&body="+Uri.encode(body)));
        startActivity(Intent.createChooser(emailIntent,"Send Feedback ..."));
        dismiss();
    }


}
