package org.cocos2dx.lib;

import android.app.Activity;

/** Stand-in for the cocos2d-x engine's activity base. The engine is native and not in this repo. */
public class Cocos2dxActivity extends Activity {
}
