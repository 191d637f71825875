/*
 * Robolectric tests of the AbcPay plug-in. Each test starts from the shared fixture, in which the
 * bank package is installed, and builds a fresh PluginActivity. A payment goes through the stub
 * BankABCCaller, which at once starts CallbackActivity with an unpaid result. The tests either let
 * PluginHost.settle launch that activity, or take the intent off the queue and build
 * CallbackActivity themselves with a paid intent. Results are read from Page replies of the form
 * "code keep value".
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.caller.BankABCCaller;
import com.lt.plugin.PluginHost.Page;
import com.lt.plugin.abcpay.AbcPay;
import com.lt.plugin.abcpay.CallbackActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbcPayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AbcPay abcPay = new AbcPay();
    private PluginActivity activity;

    @Before
    public void setUp() {
        // Runs before the activity is built, so the bank package and the granted permission exist
        // when the plug-in first looks.
        PluginHost.setUpDevices();
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    }

    /**
     * A Page with a null name records replies without printing them; the token is the only
     * argument sent.
     */
    private Page pay(String token) throws Exception {
        Page page = new Page(null);
        abcPay.abcPay(new JSONObject().put("token", token), activity, page);
        return page;
    }

    @Test
    public void abcPayAppInstalledRepliesWhetherTheBankAppIsThere() throws Exception {
        Page page = new Page(null);
        abcPay.abcPayAppInstalled(new JSONObject(), activity, page);
        // Removing the package between the two calls flips the answer, so the replies read true
        // and then false, in call order.
        shadowOf(app.getPackageManager()).removePackage(BankABCCaller.BANK_PACKAGE);
        abcPay.abcPayAppInstalled(new JSONObject(), activity, page);
        assertEquals("[0 false true, 0 false false]", page.replies.toString());
    }

    @Test
    public void anUnpaidReturnRepliesOneAndAPaidOneZero() throws Exception {
        Page unpaid = pay("T1");
        // settle launches the CallbackActivity that the stub started; its STT=unpaid result gives
        // code 1, and value is the whole returned parameter string, which carries TokenID=T1.
        PluginHost.settle();
        assertEquals(1, unpaid.replies.size());
        assertTrue(unpaid.replies.get(0).startsWith("1 false "));
        assertTrue(((String) unpaid.value).contains("T1"));

        // The bank's app answering paid: the test's own return intent.
        Page paid = pay("T2");
        // getNextStartedActivity consumes the stub's unpaid intent, which is never launched; the
        // test then delivers STT=0000 itself, and that yields code 0 with the raw parameter string
        // as the value.
        assertEquals(CallbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent back = new Intent(app, CallbackActivity.class).putExtra("from_bankabc_param", "TokenID=T2&STT=0000");
        Robolectric.buildActivity(CallbackActivity.class, back).setup();
        assertEquals("[0 false TokenID=T2&STT=0000]", paid.replies.toString());

        // Nothing pending any more: a later return replies nothing.
        Robolectric.buildActivity(CallbackActivity.class, back).setup();
        assertEquals(1, paid.replies.size());
    }

    @Test
    public void anEmptyTokenOrNoBankAppShowsAMessageAndSendsNoReply() throws Exception {
        // No bank app is started for an empty token: the toast is the only outcome.
        Page page = pay("");
        assertEquals("缺少 token 参数", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).removePackage(BankABCCaller.BANK_PACKAGE);
        page = pay("T3");
        assertEquals("没安装农行掌银APP或已安装APP版本不支持", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only the second Page is checked here, because page was reassigned; its list stays empty
        // since a refused payment sends no reply at all.
        assertTrue(page.replies.isEmpty());
    }
}
