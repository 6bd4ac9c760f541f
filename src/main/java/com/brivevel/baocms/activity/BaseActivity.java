/*
 * An empty Activity subclass; it adds nothing to Activity.
 */
package com.brivevel.baocms.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
