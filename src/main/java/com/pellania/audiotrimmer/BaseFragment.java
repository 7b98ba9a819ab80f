/*
 * Gives fragments no-op hooks that subclasses override as needed and allows back navigation by
 * default. getBackFragment reads an optional back target from the arguments and returns null when
 * there are no arguments or no "BACK_FRAGMENT" string.
 */
package com.pellania.audiotrimmer;

import android.os.BaseBundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    // Hooks that subclasses may override
    public void onResumeUi() {

    }

    public void onCancelRequested() {
    }

    public void onMessage(String s) {
    }

    void onFiltersChanged(boolean[] granted) {
    }

    void reloadList() {
    }

    void onRefresh() {
    }

    void onSearchTextChanged(String s) {
    }

    boolean isBackAllowed() {
        return true;
    }

    public String getBackFragment() {
        BaseBundle args = getArguments();
        if (args != null) {
            return args.getString("BACK_FRAGMENT", null);
        }
        return null;
    }
}
