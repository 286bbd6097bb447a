/*
 * A singleton changes both Locale's default and the Resources configuration of the context most
 * recently passed to getInstance. That context is held weakly, and applyLocale falls back to the
 * application context once it is gone. systemLocale is captured on the first getInstance call. The
 * languageChanged flag is only stored here for callers to set and read.
 */
package com.ixvinor.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.ixvinor.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Process-wide app language. Each getInstance call names the Activity whose Resources the next
 * change applies to. The device locale is remembered before the first change so clearLocale can
 * bring it back.
 */
public class AppLocale {
    private static final String DEBUG_TAG = AppLocale.class.getSimpleName();

    private static AppLocale instance = null;

    /**
     * The application context is used to read preferences and as the fallback for applyLocale.
     */
    private final Context appContext;
    private final Locale systemLocale;
    private WeakReference<Context> currentContext;
    private boolean localeOverridden = false;
    private boolean languageChanged = false;

    private AppLocale(Context ctx) {
        Context app = ctx.getApplicationContext();
        appContext = (app != null) ? app : ctx;
        systemLocale = Locale.getDefault();
    }

    public static synchronized AppLocale getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppLocale(ctx);
        }
        // Replaced on every call, so a change applies to the latest caller's Resources.
        instance.currentContext = new WeakReference<Context>(ctx);
        return instance;
    }

    /**
     * Applies the "listLanguage" preference, read here because the app preferences may not be
     * loaded yet. "none" keeps the device locale, restoring it only if this process changed it.
     */
    public void setDefaultLocale() {
        String lang = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString("listLanguage", "none");

        if (lang.equals("none")) {
            // localeOverridden is true only after applyLocale has set a locale different from
            // systemLocale.
            if (localeOverridden) {
                applyLocale(systemLocale);
            }
        } else {
            modifyLocale(lang);
        }
    }

    /**
     * Accepts "de", "pt_BR", "pt-rBR" or "zh-TW".
     */
    public void modifyLocale(String lang) {
        if (lang == null || lang.length() == 0) {
            return;
        }

        // The limit of 2 splits at the first separator only. For example, "pt-rBR" gives ["pt",
        // "rBR"], and the "r" is stripped to leave "BR".
        String[] parts = lang.split("[-_]", 2);
        Locale locale;
        if (parts.length > 1) {
            String country = parts[1];
            // Only a three-character country starting with r or R loses its first letter, so
            // "pt_BR" and "zh-TW" keep theirs.
            if (country.length() == 3 && (country.charAt(0) == 'r' || country.charAt(0) == 'R')) {
                country = country.substring(1);
            }
            locale = new Locale(parts[0], country);
        } else {
            locale = new Locale(parts[0]);
        }

        applyLocale(locale);
    }

    /**
     * Goes back to the locale the device had before the app changed it.
     */
    public void clearLocale() {
        applyLocale(systemLocale);
    }

    public void setLanguageChanged(boolean changed) {
        languageChanged = changed;
    }

    public boolean languageChanged() {
        return languageChanged;
    }

    /**
     * Updates the default locale and the current context's Resources, each only if it differs.
     */
    private void applyLocale(Locale locale) {
        // Recorded so that setDefaultLocale with "none" knows whether a restore is needed.
        localeOverridden = !locale.equals(systemLocale);

        if (!locale.equals(Locale.getDefault())) {
            Locale.setDefault(locale);
        }

        Context ctx = (currentContext != null) ? currentContext.get() : null;
        if (ctx == null) {
            ctx = appContext;
        }

        try {
            Resources res = ctx.getResources();
            Configuration config = res.getConfiguration();
            // When the configuration already has this locale, the update is skipped.
            if (!locale.equals(config.locale)) {
                Configuration newConfig = new Configuration(config);
                newConfig.locale = locale;
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        } catch (RuntimeException e) {
            // Failures are only logged, and the default Locale set above stays changed.
            Log.e(DEBUG_TAG, "applyLocale : cannot apply " + locale, e);
        }
    }
}
