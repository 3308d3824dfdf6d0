package com.dorviza.niua.utils

/**
 * Returning true stops the back press here. Returning false lets default handling run.
 */
interface OnBackClickListener {

    /**
     * 返回
     * @return 是否需要阻断
     */
    fun onBackClick(): Boolean
}
