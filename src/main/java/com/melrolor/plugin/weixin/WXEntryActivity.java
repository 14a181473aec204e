/*
 * Subclass that inherits WXBaseEntryActivity's intent handling unchanged and adds nothing.
 */
package com.melrolor.plugin.weixin;

public class WXEntryActivity extends WXBaseEntryActivity {

}
