/*
 * Starts one screen under Robolectric against an ApiServer on a free local port. It prints the
 * screen's title and visible texts, and for web screens the loaded page and its cookie. The server
 * is stopped afterwards even when startup throws.
 */
package com.brivevel.baocms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivevel.baocms.activity.MainActivity;
import com.brivevel.baocms.utils.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

/*
 * The app's start (README): the host, Robolectric, starts the launcher activity, or the one named
 * by -Dactivity with the extras given as -Durl=... etc., with the app API stand-in running
 * in-process, and prints what the screen shows. Run only when named: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Only these system properties become string extras; any other property is ignored.
	 */
	private static final String[] EXTRAS = { "url", "before_url", "shop_id", "order_id", "mustMoney",
			"orderDetailUrl", "type" };

	@Test
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, which port() reads back to build API_URL.
		ApiServer server = new ApiServer("127.0.0.1", 0, System.out);
		Global.API_URL = "http://127.0.0.1:" + server.port();
		try {
			// A class name that is not an Activity fails here, because asSubclass throws
			// ClassCastException.
			Class<? extends Activity> screen = Class.forName(
					System.getProperty("activity", MainActivity.class.getName())).asSubclass(Activity.class);
			Intent intent = new Intent(BaoCMSApplication.getContext(), screen);
			for (String extra : EXTRAS) {
				if (System.getProperty(extra) != null) {
					intent.putExtra(extra, System.getProperty(extra));
				}
			}
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Runs the work queued on the main looper during setup before anything is printed.
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("screen: " + screen.getName());
			// A screen may carry either of these header ids, and each one found is printed.
			for (int id : new int[] { R.id.web_name, R.id.title_name }) {
				TextView title = activity.findViewById(id);
				if (title != null) {
					System.out.println("title: " + title.getText());
				}
			}
			WebView web = activity.findViewById(R.id.first_web);
			if (web != null) {
				// The printed cookie is what the WebView's cookie jar holds for the last loaded
				// page.
				String page = shadowOf(web).getLastLoadedUrl();
				System.out.println("page: " + page);
				System.out.println("cookie: " + CookieManager.getInstance().getCookie(page));
			}
			printTexts(activity.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden view is skipped along with its whole subtree. Text views print their text, and
		// view groups recurse into their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
