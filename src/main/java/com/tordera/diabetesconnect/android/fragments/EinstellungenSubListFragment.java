/*
 * List-based version of EinstellungenSubFragment with the same rule: each resume disables the
 * host's sliding menu, and setTitle passes the title to the host, which must implement
 * ISlidingMenuOwner or the cast fails.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.support.v4.app.ListFragment;

import com.tordera.diabetesconnect.android.activities.ISlidingMenuOwner;

public abstract class EinstellungenSubListFragment extends ListFragment
{
    @Override
    public void onResume()
    {
        super.onResume();
        this.getSlidingMenuOwner().disableSlidingMenu();
    }

    protected ISlidingMenuOwner getSlidingMenuOwner() {
        return (ISlidingMenuOwner)this.getActivity();
    }

    protected void setTitle(int resId) {
        this.getSlidingMenuOwner().overrideTitle(resId);
    }
}
