// Stand-in for the QQ connect SDK (com.tencent.tauth), which can't be had: a failed QQ call.
package com.tencent.tauth;

public class UiError {
}
