package com.brivevel.baocms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivevel.baocms.activity.LoginActivity;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.ProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ApiServer;
import standin.PaymentService;

/* Starts the screens as the app does, against the app API stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

	@Before
	public void resetApp() throws Exception {
		server = new ApiServer("127.0.0.1", 0, new PrintStream(sms, true, "UTF-8"));
		Global.API_URL = "http://127.0.0.1:" + server.port();
		BaoCMSApplication.cookieStore = null;
		Global.Cookie = null;
		Global.tag = null;
		Global.SHOPCART_REFRESH = false;
		Utils.setBaocmsCookis(null, null, true, true);
		ProgressHUD.dismiss();
		setWalletPaid(false);
	}

	@After
	public void stopApp() {
		for (ActivityController<?> controller : controllers.values()) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/* starts a screen with extras given as name, value, ... */
	protected <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent(BaoCMSApplication.getContext(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return start(screen, intent);
	}

	/* every page screen of the seven packages; a chain page that only extends another is left out */
	protected static List<Class<? extends Activity>> pageScreens() {
		String[] names = { "CommonFirst", "CommonSecond", "CommonThird", "CommonFour", "CommonFive", "CommonSix",
				"CommonSeven", "CommonEight", "CommonNine", "CommonTen", "Community", "CommunityDeatail", "Ele",
				"Message", "PanicBuy" };
		List<Class<? extends Activity>> screens = new ArrayList<>();
		for (String pkg : new String[] { "brivevel", "bradaro", "talderel", "valvovel", "talmetia", "meldarex",
				"zalvonix" }) {
			for (String name : names) {
				try {
					screens.add(Class.forName("com." + pkg + ".baocms.activity." + name + "Activity")
							.asSubclass(Activity.class));
				} catch (ClassNotFoundException absent) {
					// not a page of this package
				}
			}
		}
		screens.removeIf(screen -> screens.contains(screen.getSuperclass()));
		return screens;
	}

	/* opens a page screen with the extras the page screens read */
	protected <T extends Activity> T startPage(Class<T> screen) {
		return start(screen, "url", "/mobile/a.html", "before_url", "/mobile/", "shop_id", "12");
	}

	/* starts the screen that from asked for last */
	protected Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next
				.getComponent().getClassName());
		return start(screen, next);
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		controllers.put(controller.get(), controller);
		controller.setup();
		return controller.get();
	}

	/* the user comes back to screen */
	protected void resume(Activity screen) {
		controllers.get(screen).pause().resume();
	}

	/* switches the Alipay/WeChat stand-in: only tests make it answer paid */
	protected static void setWalletPaid(boolean paid) throws Exception {
		Field field = PaymentService.class.getDeclaredField("paid");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	/* registers an account through the login screen's register link */
	protected void register(String mobile, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_register);
		Activity register = follow(login);
		type(register, R.id.register_username, mobile);
		ShadowToast.reset();
		click(register, R.id.register_verification_btn);
		awaitToast();
		type(register, R.id.register_verification, smsCode(mobile));
		type(register, R.id.register_password, password);
		type(register, R.id.register_password_again, password);
		click(register, R.id.register_registerbtn);
		await(register::isFinishing);
		ShadowToast.reset();
	}

	/* logs in through the login screen; returns it once the API answered */
	protected Activity login(String mobile, String password) throws Exception {
		Activity login = start(LoginActivity.class);
		type(login, R.id.login_username, mobile);
		type(login, R.id.login_password, password);
		ShadowToast.reset();
		click(login, R.id.login_btn);
		awaitToast();
		return login;
	}

	protected static WebView web(Activity screen) {
		return screen.findViewById(R.id.first_web);
	}

	protected static ShadowWebView shadowWeb(Activity screen) {
		return shadowOf(web(screen));
	}

	/* calls the page's jsObj bridge as the page's script would */
	protected static void js(Activity screen, String method, Object... args) throws Exception {
		Object bridge = shadowWeb(screen).getJavascriptInterface("jsObj");
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				idle();
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String cookieOf(String url) {
		return CookieManager.getInstance().getCookie(url);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* runs the main looper until done (an API answer comes back on it) */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("no answer from the app API stand-in");
		}
	}

	/* the next toast, once it shows (an API answer may come first); then forgets it */
	protected static String awaitToast() throws InterruptedException {
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/* the code the stand-in last "sent" to mobile */
	protected String smsCode(String mobile) {
		Matcher m = Pattern.compile(Pattern.quote(mobile) + " \\S+ (\\d{6})").matcher(sms.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}
}
