/*
 * Offers the premium upgrade. Accepting asks the host activity to show the premium fragment, so
 * the host must implement HomeActivityInterface or attaching throws.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;

public class GoPremium extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it only holds the host while the dialog is
     * attached.
     */
    private HomeActivityInterface mListener;

    public GoPremium() {}

    public static GoPremium newInstance() {
        return new GoPremium();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Dropping the reference on detach keeps this fragment from holding on to an activity it no
     * longer belongs to.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // "Yes" asks the host to show the fragment tagged FRG_TAG_PREMIUM and relies on mListener
        // being set, which holds only while attached. "Never mind!" just dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", (dialogBox, which) -> {
                    // show the premium fragment
                    mListener.showFragment("FRG_TAG_PREMIUM");
                })
                .setNegativeButton("Never mind!",
                        (dialogBox, which) -> dialogBox.dismiss()
                );
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_go_premium, null));
        return builder.create();
    }
}
