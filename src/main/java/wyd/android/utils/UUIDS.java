package wyd.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made once per install and kept in the app's preferences, so getUUID gives the same
 * value on every start once check has run.
 */
public class UUIDS {
    private static final String PREFS_NAME = "wyd_uuids";
    private static final String KEY_UUID = "uuid";

    /**
     * This field is static, so getUUID returns "" until check has run on some instance, and all
     * instances share the value.
     */
    private static String m_uuid = "";

    private final SharedPreferences m_prefs;

    private UUIDS(Context context) {
        m_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every call makes a new instance over the same preferences file.
     */
    public static UUIDS buidleID(Context context) {
        return new UUIDS(context);
    }

    /**
     * Reads the kept UUID, making and keeping one when none is kept yet.
     */
    public void check() {
        m_uuid = m_prefs.getString(KEY_UUID, "");
        if (m_uuid.length() == 0) {
            m_uuid = UUID.randomUUID().toString();
            // commit writes before check returns, so the next start reads back this same UUID
            // instead of making a new one.
            m_prefs.edit().putString(KEY_UUID, m_uuid).commit();
        }
    }

    public static String getUUID() {
        return m_uuid;
    }
}
