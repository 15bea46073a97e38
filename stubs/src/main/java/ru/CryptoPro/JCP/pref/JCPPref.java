// Stand-in for JCP (the host program): its configuration, kept in java.util.prefs under the
// package of the class given.
package ru.CryptoPro.JCP.pref;

import java.util.prefs.Preferences;

public class JCPPref {
    private final Preferences node;

    public JCPPref(Class owner) {
        node = Preferences.userNodeForPackage(owner);
    }

    public String get(String key, String def) {
        return node.get(key, def);
    }

    public void put(String key, String value) {
        node.put(key, value);
    }

    public void remove(String key) {
        node.remove(key);
    }
}
