package com.ralnoro.app.Camera;

import android.app.Activity;

public class CameraActivity extends Activity {
}
