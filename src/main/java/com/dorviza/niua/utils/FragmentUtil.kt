/*
 * Scans from the end of the manager's fragment list, so when several fragments qualify, the one
 * added last wins; an empty list gives null.
 */
package com.dorviza.niua.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The fragment of this manager that shows its menu (a pager's current page, the shown one of
 * show/hide, the top of the back stack), or null when there is none.
 */
fun getMenuVisibleFragment(fragmentManager: FragmentManager): Fragment? {
    return fragmentManager.fragments.lastOrNull { it.isAdded && !it.isHidden && it.isMenuVisible }
}
