/*
 * Reads the default locale on every call and gives back its display language name and its country
 * code, both lowercased.
 */
package com.norbeza.sydevan.unitybridge.bridgemanager;

import java.util.Locale;

public class LocaleModule
{
    public LocaleModule()
    {

    }

    public String getLanguage()
    {
        return Locale.getDefault().getDisplayLanguage().toLowerCase();
    }

    public String getCountry()
    {
        return Locale.getDefault().getCountry().toLowerCase();
    }
}
