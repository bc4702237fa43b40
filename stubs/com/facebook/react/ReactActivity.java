// A plain stand-in for React Native's ReactActivity. React Native's Android library needs
// its native JS engine and the app's JS bundle, and neither runs on the JVM, so this
// activity only shows the name of the main component that the subclass returns.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike React Native's, shows only the name.
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
