/*
 * Collects device, OS, install, carrier and permission facts for callers, mostly as strings, from
 * Build constants and Android system services. Methods that can run without an activity fill in
 * what they cannot read with empty strings or zero memory. Most failures inside try blocks end as
 * an empty string rather than an exception. getGuestID builds on getAndroidID, which falls back to
 * unityFramework's stored activity when passed none, so unityFramework.init should run first;
 * otherwise reading its unset activity throws outside getAndroidID's try.
 */
package com.callaro.commonlibrary

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.callaro.commonlibrary.models.GppDeviceModel

import org.json.JSONException

class GppCommon 
{
    companion object 
    {
        @JvmStatic
        fun getDeviceName(): String 
        {
            // Stays empty only if reading the Build fields throws; otherwise the result is the
            // manufacturer and model joined by a space.
            var deviceName = ""
            try
            {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                deviceName = "$manufacturer $model"
                return deviceName;
            } 
            catch (exception: Exception) 
            {
                return deviceName
            }
        }

        @JvmStatic
        fun getAndroidID(activity: Activity? = null): String
        {
            var targetActivity = activity
            if (activity == null)
            {
                targetActivity = unityFramework.getMainActivity()
            }

            if (targetActivity == null)
            {
                return "";
            }
             
            try 
            {
                // The Android ID is read through the activity's content resolver, and any
                // exception from the lookup yields an empty string.
                return Settings.Secure.getString(targetActivity.contentResolver, Settings.Secure.ANDROID_ID)
            } 
            catch (exception: Exception)
            {
                return ""
            }
        }

        @JvmStatic
        fun getGuestID(activity: Activity? = null): String
        {
            var guestID = ""
            try 
            {
                val androidID = getAndroidID(activity) 
                if (androidID.isNotEmpty())
                {
                    // Dashes are dropped and the current epoch time in milliseconds is appended,
                    // so ab-12 at 1700000000000 gives ab12#1700000000000 and each call gives a new
                    // value; with no Android ID the result stays empty.
                    guestID = androidID.replace("-", "") + '#' + System.currentTimeMillis() 
                }

                return guestID
            } 
            catch (exception: Exception)
            {
                return guestID
            }
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getInstallSource(activity: Activity): String 
        {
            val packageManager = activity.packageManager
            var installer = ""

            // API 30 and up use getInstallSourceInfo, older versions getInstallerPackageName; both
            // throw NameNotFoundException for an unknown package, declared above for Java callers,
            // and an empty string means no installer was recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                if (packageManager.getInstallSourceInfo(activity.packageName).installingPackageName != null) 
                {
                    installer = packageManager.getInstallSourceInfo(activity.packageName).installingPackageName.toString()
                }
            }
            else
            {
                if (packageManager.getInstallerPackageName(activity.packageName) != null)
                {
                    installer = packageManager.getInstallerPackageName(activity.packageName).toString()
                }
            }
            return installer
        }

        @JvmStatic
        fun getAndroidOSInfo(): String 
        {
            // Release name and SDK level, for example Android 13 api 33.
            return "Android ${Build.VERSION.RELEASE} api ${Build.VERSION.SDK_INT}"
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun getDeviceHardwareInfo(activity: Activity? = null): String
        {
            // Without an activity no memory service is reachable, so availMem and totalMem are
            // reported as 0.
            if (activity == null)
            {
                val deviceModel = GppDeviceModel(
                    model = Build.MODEL, 
                    manufacture = Build.MANUFACTURER, 
                    brand = Build.BRAND, 
                    board = Build.BOARD, 
                    hardware = Build.HARDWARE, 
                    availMem = 0, 
                    totalMem = 0 
                )
                return deviceModel.toJsonObject().toString()
            }

            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // getMemoryInfo fills memoryInfo in place with available and total memory in bytes.
            activityManager.getMemoryInfo(memoryInfo)
 
            val deviceModel = GppDeviceModel(
                model = Build.MODEL, 
                manufacture = Build.MANUFACTURER, 
                brand = Build.BRAND, 
                board = Build.BOARD, 
                hardware = Build.HARDWARE,
                availMem = memoryInfo.availMem, 
                totalMem = memoryInfo.totalMem 
            )
            return deviceModel.toJsonObject().toString()
        }

        @JvmStatic
        fun getCarrierInfo(activity: Activity): String 
        {
            val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try
            {
                // Above API 27 the SIM carrier ID name is used, with null mapped to an empty
                // string; older versions use the network operator name, and any exception returns
                // an empty string.
                val carrierName = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                {
                    if (telephonyManager.simCarrierIdName == null) 
                    {
                        ""
                    }
                    else
                    {
                        telephonyManager.simCarrierIdName.toString()
                    }
                } 
                else 
                {
                    telephonyManager.networkOperatorName
                }
                return carrierName
            }
            catch (exception: Exception)
            {
                return "" 
            }
        }

        @JvmStatic
        fun hasPermission(activity: Activity, permission: Int): Boolean
        {
            // 1: notification permission, which only exists as a runtime permission above API 32
            val permissionString = when (permission)
            {
                1 -> {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
                    {
                        return true
                    }

                    "android.permission.POST_NOTIFICATIONS"
                }

                else -> ""
            }

            // Any code other than 1 maps to an empty string, which short-circuits to false without
            // calling checkSelfPermission.
            return permissionString != "" && ActivityCompat.checkSelfPermission(activity.baseContext, permissionString) == PackageManager.PERMISSION_GRANTED
        }
    }
}
