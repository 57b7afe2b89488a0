// Stand-in for the base of WeChat's callback page (a sign-in and share service, not rebuilt here):
// an Activity that finishes itself once created.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
