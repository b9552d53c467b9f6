package com.telsario.jemmel.menus.covid;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsario.jemmel.R;

/**
 * The popup that tells how to sign up for the vaccination, with a button that closes it.
 */
public class SignupVaccinationPopup extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_signup_vaccination, container, false);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss removes the DialogFragment from its manager as well as closing the
                // dialog.
                dismiss();
            }
        });
        return view;
    }
}
