/*
 * Starts the Capacitor bridge activity, registering EupMost before super.onCreate so the bridge
 * created there loads it.
 */
package net.torberen.stanar;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EupMost.class);
        super.onCreate(savedInstanceState);
    }
}
