/*
 * Stand-in for the NewbieGuide library, which no registry here serves: the entry point of a
 * one-time guide overlay shown over a fragment's activity.
 */
package com.app.hubert.guide;

import androidx.fragment.app.Fragment;

import com.app.hubert.guide.core.Builder;

public class NewbieGuide {

    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }
}
