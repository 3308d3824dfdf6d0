/*
 * Model contract; BasePresenter.onDestroy calls its onDestroy.
 */
package com.dorviza.niua.mvp.base

interface IModel {
    fun onDestroy()
}
