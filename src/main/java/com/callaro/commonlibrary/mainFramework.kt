/*
 * Stores the activity passed to init and returns it from getMainActivity; before init it defers to
 * unityFramework's activity, which must already be set by then.
 */
package com.callaro.commonlibrary

import android.app.Activity

class mainFramework {

    companion object 
    {
        var isInitialized = false
        lateinit var activity: Activity

        @JvmStatic
        public fun init(activity: Activity) 
        {
            Debug.Log("Init CALLARO GPP Framework")
            isInitialized = true
            this.activity = activity
        }

        public fun getMainActivity(): Activity
        {
            return if (!isInitialized) unityFramework.getMainActivity() else activity
        }
    }

}
