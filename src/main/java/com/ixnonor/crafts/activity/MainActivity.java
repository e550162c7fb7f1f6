package com.ixnonor.crafts.activity;

import android.app.Activity;

/**
 * The app's main screen. The workers' notifications open it; nothing here calls a member of it.
 */
public class MainActivity extends Activity {
}
