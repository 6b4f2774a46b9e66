/*
 * Launch activity: sets LaunchScreen as its content, builds a CustomerSupport on an ApiClient for
 * the server address in resources and opens the chat right away. Picker results with request code
 * SupportImages.PICK go to support.images; other codes are dropped.
 */
package com.alvitec.futures.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

/** Launcher: shows the launch screen and opens the support chat over it. */
public final class MainActivity extends Activity {
    CustomerSupport support;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(new LaunchScreen(this, Typeface.DEFAULT));
        support = new CustomerSupport(this, new ApiClient(getString(R.string.server)));
        support.open();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SupportImages.PICK)
            support.images.result(resultCode, data);
    }
}
