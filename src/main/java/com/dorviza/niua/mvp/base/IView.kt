/*
 * View contract whose loading hooks default to doing nothing.
 */
package com.dorviza.niua.mvp.base

interface IView {
    fun showLoading() {}

    fun hideLoading() {}
}
