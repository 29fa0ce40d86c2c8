// Stand-in for the Tencent XG push SDK (not served by any registry): notification shown result (never sent here).
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
