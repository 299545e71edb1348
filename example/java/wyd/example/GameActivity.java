/*
 * Hands this activity, and its GL surface view, to each Java bridge the game's native code calls,
 * then initialises the common utilities; onActivityResult passes picture results on so the camera
 * and album flows can go on.
 */
package wyd.example;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import wyd.android.ui.WYDWebView;
import wyd.android.ui.WZLocation;
import wyd.android.ui.WZNotification;
import wyd.android.ui.WZWebView;
import wyd.android.utils.DeviceHelper;
import wyd.android.utils.ExpansionFileHelper;
import wyd.android.utils.WZChannelUtils;
import wyd.android.utils.WZRunnableUtils;
import wyd.android.utils.WydCommonUtil;

/**
 * The game's Java side: its activity hands itself to every bridge, as a Cocos2d-x game does.
 */
public class GameActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceHelper.setActivity(this);
        WZRunnableUtils.setActivity(this);
        // Read only after super.onCreate, where the Cocos2d-x base sets up its GL surface view.
        WZRunnableUtils.setGLSurfaceView(getGLSurfaceView());
        WZLocation.setActivity(this);
        WZWebView.setActivity(this);
        WYDWebView.setActivity(this);
        WZNotification.setActivity(this);
        ExpansionFileHelper.setActivity(this);
        WZChannelUtils.setActivity(this);
        try {
            WydCommonUtil.init(this, this);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, results of the camera, album and crop requests never reach
        // DeviceHelper, so no cropped path reaches the game.
        DeviceHelper.callImageCropperOnResult(requestCode, resultCode, data);
    }
}
