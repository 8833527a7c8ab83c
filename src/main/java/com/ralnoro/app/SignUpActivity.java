package com.ralnoro.app;

import android.app.Activity;

public class SignUpActivity extends Activity {
}
