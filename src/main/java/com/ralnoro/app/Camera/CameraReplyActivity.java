package com.ralnoro.app.Camera;

import android.app.Activity;

public class CameraReplyActivity extends Activity {
}
