// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is a host, not rebuilt): it hands
// the activity to Cocos2dxHelper; no GL surface is made.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
