/*
 * Holds an id, an optional tag and two flags, all fixed at construction; the three-argument
 * constructor leaves the tag null.
 */
package com.dorviza.niua.utils

internal class Args {
    internal val id: Int
    internal val tag: String?
    internal val isHide: Boolean
    internal val isAddStack: Boolean
    constructor(id: Int, tag: String?, isHide: Boolean, isAddStack: Boolean) {
        this.id = id
        this.tag = tag
        this.isHide = isHide
        this.isAddStack = isAddStack
    }

    constructor(id: Int, isHide: Boolean, isAddStack: Boolean) : this(id, null, isHide, isAddStack)
}
