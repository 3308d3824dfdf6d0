/*
 * Prints a fragment tree as the fragment's simple class name, an arrow, then the child list, or
 * "no child" when there are none.
 */
package com.dorviza.niua.utils

import androidx.fragment.app.Fragment

class FragmentNode(private val fragment: Fragment, val next: List<FragmentNode>?) {
    override fun toString(): String {
        return StringBuilder().apply {
            append(fragment::class.java.simpleName)
            append("->")
            append(if (next.isNullOrEmpty()) "no child" else next.toString())
        }.toString()
    }
}
