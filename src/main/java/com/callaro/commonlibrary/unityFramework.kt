/*
 * Keeps the activity given to init for later lookup; getMainActivity throws if it is called before
 * init has set it.
 */
package com.callaro.commonlibrary

import android.app.Activity

class unityFramework {

    companion object 
    {
        lateinit var activity: Activity

        @JvmStatic
        public fun init(activity: Activity) 
        {
            Debug.Log("Init CALLARO GPP Framework")
            this.activity = activity
        }

        public fun getMainActivity(): Activity {
            return activity
        }
    }

}
