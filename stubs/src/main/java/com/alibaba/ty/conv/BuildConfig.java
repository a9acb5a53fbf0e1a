// Stand-in for the Tongyi conversation SDK's BuildConfig (com.alibaba.ty.conv, not served): a
// release build of the SDK.
package com.alibaba.ty.conv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
