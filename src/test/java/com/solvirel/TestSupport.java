package com.solvirel;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentManager;
import com.solvirel.utilities.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Each Robolectric test has a new application: the library's singletons of an earlier test are
 * cleared so that they bind to it.
 */
public class TestSupport {

    public static void resetSingletons() throws Exception {
        DatabaseHelper helper = (DatabaseHelper) clear(DatabaseHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        clear(ConsentManager.class, "callback");
        clear(ConsentManager.class, "dialog");
        clear(SolviRelConsent.class, "onConsentChangeListener");
        clear(SolviRel.class, "configuration");
        clear(SolviRel.class, "locationListener");
    }

    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }

    /** Waits up to ten seconds for work on the library's background threads. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
