// Stand-in for Qt for Android's activity binding, which loads the app's native Qt libraries that do
// not exist here. It is a plain Android activity with nothing of its own.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * onCreate is Activity's own here; Qt's QtActivity starts loading Qt in it.
 */
public class QtActivity extends Activity {
}
