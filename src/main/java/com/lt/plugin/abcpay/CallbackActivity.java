/*
 * Receives control back from the bank app, turns its reply into a result code for
 * AbcPay.pendingCallback and closes itself at once.
 */
package com.lt.plugin.abcpay;

import android.app.Activity;
import android.content.Intent;

import com.lt.plugin.PluginResult;

public class CallbackActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        if (AbcPay.pendingCallback != null) {
            boolean cancel = true;
            String result = "";
            Intent intent = getIntent();
            if (intent != null) {
                result = intent.getStringExtra("from_bankabc_param");
                if (result != null) {
                    // Success needs the reply to contain STT=0000: such a reply sends code 0,
                    // while any other text, or no extra at all (result stays null), sends 1.
                    cancel = !result.contains("STT=0000");
                }
            }
            PluginResult.sendResult(cancel ? 1 : 0, result, AbcPay.pendingCallback);
        }
        // Cleared on every resume so that a later resume can't answer the same callback twice.
        AbcPay.pendingCallback = null;
        finish();
    }

}
