/*
 * Adds no code of its own; all behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.valdemex.rmapp.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
