/*
 * Starts a payment in an external bank app through BankABCCaller and reports whether that app can
 * be used. abcPay keeps the caller's callback in the static pendingCallback and launches the app
 * with the token and the class name of CallbackActivity. CallbackActivity later reads the app's
 * reply, answers pendingCallback and clears it. Only one payment can be pending, since a new
 * abcPay call replaces the stored callback.
 */
package com.lt.plugin.abcpay;

import android.text.TextUtils;

import com.example.caller.BankABCCaller;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginInterface;
import com.lt.plugin.PluginResult;
import com.lt.plugin.PluginUtils;

import org.json.JSONObject;

public class AbcPay implements PluginInterface {

    static PluginCallback pendingCallback;

    public void abcPay(JSONObject paramsObj, PluginActivity activity, PluginCallback callback) {
        if (BankABCCaller.isBankABCAvaiable(activity)) {
            String token = paramsObj.optString("token");
            // On this early return and on the unavailable-app branch only a message is shown, and
            // the callback is never answered.
            if (TextUtils.isEmpty(token)) {
                PluginUtils.showMessage(activity, "缺少 token 参数");
                return;
            }
            // Stored before launching so that it is already in place when CallbackActivity
            // resumes.
            pendingCallback = callback;
            BankABCCaller.startBankABC(activity, activity.getPackageName(),
                    CallbackActivity.class.getName(), "pay", token);
        } else {
            PluginUtils.showMessage(activity, "没安装农行掌银APP或已安装APP版本不支持");
        }
    }

    public void abcPayAppInstalled(JSONObject paramsObj, PluginActivity activity, PluginCallback callback) {
        PluginResult.sendBoolean(BankABCCaller.isBankABCAvaiable(activity), callback);
    }

}
