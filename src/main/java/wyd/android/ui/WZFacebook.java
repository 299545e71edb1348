/*
 * Holds a static activity reference and declares nothing else.
 */
package wyd.android.ui;

import android.app.Activity;

public class WZFacebook {
    private static Activity m_activity;
}
