/*
 * Replaces the fragment in a container with another one.
 */
package com.solmera.levelup.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentUtil {

    fun swapFragments(fragmentManager: FragmentManager, containerId: Int, fragment: Fragment) {
        // commit() only schedules the transaction, so the swap happens after this returns.
        fragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }
}
