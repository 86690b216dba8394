// Stand-in for the cocos2d-x engine's activity: the engine and its renderer are not rebuilt here,
// so this is a plain Activity that lets HelloCpp run.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
}
