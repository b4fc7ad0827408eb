package com.mivorio.dev455392.app971171;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * The body is empty, so this override does nothing when called.
     */
    @Override
    public final void a() {

    }
}
