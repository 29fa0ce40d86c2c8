// Stand-in for the Sina Weibo SDK (not served by any registry): request parameters (only used as a field type).
package com.sina.weibo.sdk.auth;

public class WeiboParameters {
}
