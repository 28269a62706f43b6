// Stand-in for Qt for Android's service binding, which loads the app's native Qt libraries that do
// not exist here. It is a plain Android service with nothing of its own.
package org.qtproject.qt5.android.bindings;

import android.app.Service;

/**
 * onCreate and onBind are Service's own here; Qt's QtService loads Qt in onCreate.
 */
public abstract class QtService extends Service {
}
