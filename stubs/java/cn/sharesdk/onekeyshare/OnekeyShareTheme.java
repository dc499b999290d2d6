// Stand-in for OnekeyShare (cn.sharesdk.onekeyshare), the share UI of ShareSDK: its look.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
