/*
 * Hosts a support preference screen whose creation hook adds no preferences itself.
 */
package com.mivorio.dev455392.app971171;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
