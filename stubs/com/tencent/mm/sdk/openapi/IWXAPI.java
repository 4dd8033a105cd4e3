// Stand-in for Tencent's WeChat IWXAPI: the app only declares fields of this type.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
}
