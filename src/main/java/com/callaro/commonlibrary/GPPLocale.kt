package com.callaro.commonlibrary

import java.util.Locale

class GPPLocale 
{

    companion object 
    {
        @JvmStatic
        fun getLanguage(): String 
        {
            var language = Locale.getDefault().language
            val locale = Locale.getDefault()
            val country = locale.country

            // The Hans script, or with no script the region CN or SG, gives zh-hans; any other
            // Chinese locale, such as zh_TW or zh_Hant_HK, gives zh-hant.
            if (language == "zh") 
            {
                if (locale.script == "Hans" || (locale.script.isEmpty() && (country == "CN" || country == "SG")))
                {
                    language = "zh-hans"
                } 
                else 
                {
                    language = "zh-hant"
                }
            }

            return language
        }

        // Empty when the default locale has no region.
        @JvmStatic
        fun getCountryCode(): String 
        {
            return Locale.getDefault().country
        }
    }
}
