/*
 * Last page of the setup wizard, whose two buttons are handled by this fragment's own onClick. The
 * back button pops the fragment back stack to return to the previous page. The next button stores
 * the wizard-complete flag, starts MainActivity and finishes the hosting activity.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;

/**
 * Last wizard page: the setup is done; going on completes the wizard and opens the main screen,
 * which the app then starts with from now on.
 */
public class WizardPage5Fragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_page5, null);

        view.findViewById(R.id.btn_previous).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_previous:
                // Shows the previous page only if that page was added with addToBackStack. With an
                // empty back stack this call does nothing.
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_next:
                // The flag is written before the switch so that later starts see the wizard as
                // finished. Finishing the host afterwards means Back in MainActivity cannot return
                // to the wizard.
                IsWizardComplete.getInstance().set(getActivity(), true);
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
                break;
        }
    }
}
