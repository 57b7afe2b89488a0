/*
 * A callback activity whose behavior comes entirely from AbsWXCallbackActivity.
 */
package jalnoza.YFNewSupplier.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
