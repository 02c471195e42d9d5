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

            // Locale equality is exact, so only zh_CN gives zh-hans; any other Chinese locale,
            // such as zh_TW or zh_SG, gives zh-hant.
            if (language == "zh") 
            {
                if (locale == Locale.SIMPLIFIED_CHINESE)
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
            val country = Locale.getDefault().country

            return country
        }
    }
}
