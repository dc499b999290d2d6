/*
 * Walks the app from launch to the home tab: splash, then welcome, whose start button opens
 * MainTabActivity. After each screen is laid out, show prints the screen's text and the path of
 * the PNG that TestEnv.png writes for it. The home tab is printed only once its shop list has
 * rows, along with the four tab titles.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.star.zhenhuisuan.user.main.HomeActivity;
import com.star.zhenhuisuan.user.main.MainTabActivity;
import com.star.zhenhuisuan.user.main.SplashActivity;
import com.star.zhenhuisuan.user.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app from its launcher against the replacement server, printing
 * what each screen shows and writing a PNG of it to target/screens.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		TestEnv.server();
		show(Robolectric.buildActivity(SplashActivity.class).setup().get(), "splash");
		WelcomeActivity welcome = next(WelcomeActivity.class);
		show(welcome, "welcome");
		welcome.findViewById(R.id.btStart).performClick();
		MainTabActivity main = next(MainTabActivity.class);
		HomeActivity home = TestEnv.tab(main.getTabHost(), "首页", HomeActivity.class);
		// The shop list fills from the server reply, so home is shown only once llShopList exists
		// and has a child.
		TestEnv.waitFor("the home tab's shops", () -> home.findViewById(R.id.llShopList) != null
				&& ((android.view.ViewGroup) home.findViewById(R.id.llShopList)).getChildCount() > 0);
		// Robolectric's TabHost keeps the indicators in the specs instead of the tab bar.
		StringBuilder tabs = new StringBuilder();
		for (String tag : new String[] {"首页", "商家", "买单", "我的"}) {
			// Titles come from the indicator of each tag's spec, in tag order, each followed by "
			// | ".
			View indicator = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getIndicatorAsView();
			tabs.append(((TextView) indicator.findViewById(R.id.ivTabTitle)).getText()).append(" | ");
		}
		System.out.println("== MainTabActivity tabs: " + tabs);
		show(home, "home");
	}

	private static void show(Activity a, String name) throws Exception {
		// Waits for a non-zero decor width, so the text and the PNG are taken after layout.
		TestEnv.waitFor("layout", () -> a.getWindow().getDecorView().getWidth() > 0);
		System.out.println("== " + a.getClass().getSimpleName() + ": " + TestEnv.text(a));
		System.out.println("   " + TestEnv.png(a, name).getPath());
	}
}
