/*
 * Declares the app's main activity, inheriting all behavior from Capacitor's BridgeActivity.
 */
package app.priterel;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
