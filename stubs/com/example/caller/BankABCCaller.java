/*
 * Stand-in for the bank's caller SDK, which no registry serves. It asks the PackageManager for
 * the bank's app, and, as there is no bank app here to pay with, answers every payment unpaid:
 * it returns at once to the caller's callback activity with a result that lacks STT=0000.
 */
package com.example.caller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class BankABCCaller {

    /** The bank's app package. */
    public static final String BANK_PACKAGE = "com.android.bankabc";

    private BankABCCaller() {}

    public static boolean isBankABCAvaiable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(BANK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startBankABC(Context context, String callbackPackage, String callbackActivity,
                                    String method, String token) {
        Intent intent = new Intent();
        intent.setClassName(callbackPackage, callbackActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_bankabc_param", "Method=" + method + "&TokenID=" + token + "&STT=unpaid");
        context.startActivity(intent);
    }
}
