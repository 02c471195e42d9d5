/*
 * Writes debug and error messages to the Android log; every overload, with or without a tag
 * argument, logs under the fixed tag TAG.
 */
package com.callaro.commonlibrary

import android.util.Log

class Debug 
{

    companion object
    {
        const val TAG = "GPP"

        fun Log(tag: String, message: String)
        {
            Log.d(TAG, message)
        }

        fun Log(message: String)
        {
            Log.d(TAG, message)
        }

        fun Error(tag: String, message: String)
        {
            Log.e(TAG, message)
        }

        fun Error(message: String)
        {
            Log.e(TAG, message)
        }
    }
}
