/*
 * Empty activity; tests start it, and push taps open it.
 */
package com.quarotor.branded.activity;

import android.app.Activity;

public class MainActivity extends Activity {
}
