/*
 * Declares an empty singleton object with no members or state.
 */
package com.dorviza.niua.app

object Navigator
