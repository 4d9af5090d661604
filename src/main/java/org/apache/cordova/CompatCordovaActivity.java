package org.apache.cordova;

/**
 * The project's Cordova page base. The served CordovaActivity already sits on an
 * AppCompatActivity, so FragmentActivity helpers (ViewModelProviders, fragment-based pickers) work
 * on the app's Cordova pages as they are; the objects plugins keep for their page live in
 * BasePlugin. Pages build and load their own web view (see BrowserActivity) rather than calling
 * loadUrl on the activity.
 */
public class CompatCordovaActivity extends CordovaActivity {
}
