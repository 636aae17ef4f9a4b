// Stand-in for the Unity engine's activity (the engine is the host, not rebuilt): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
