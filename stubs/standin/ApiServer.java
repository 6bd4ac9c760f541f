/*
 * Stand-in for the site's app API (the server behind ApiModule), which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers the app's calls:
 *   POST /appv2/index/sendsms.html   mobile                  a code for that mobile in this session
 *   POST /appv2/index/register.html  mobile, code, password  a new account (password is md5 hex)
 *   POST /appv2/index/login.html     mobile, password        logs this session in
 *   POST /appv2/payment/balance.html order_id, code, password  pays an order from the balance
 * Each session is a cookie set on its first answer. The codes are printed on the console, where
 * the SMS gateway would send them. Orders and the opening balance come from api-data.properties.
 * Each answer is {"ret":0|1,"msg":"..."}.
 * Alone: java -cp target/classes standin.ApiServer [port]
 */
package standin;

import com.brivevel.baocms.utils.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class ApiServer {
	private static final String SESSION = "sid";

	private static final class Session {
		final Map<String, String> codes = new HashMap<>();
		String mobile;
	}

	private final HttpServer server;
	private final PrintStream sms;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, BigDecimal> balances = new HashMap<>();
	private final Map<String, BigDecimal> orders = new HashMap<>();
	private final Set<String> paidOrders = new HashSet<>();
	private final BigDecimal openingBalance;

	/* starts on host:port (port 0: a free one); the SMS codes go to sms */
	public ApiServer(String host, int port, PrintStream sms) throws IOException {
		this.sms = sms;
		Properties data = new Properties();
		try (InputStream in = ApiServer.class.getResourceAsStream("api-data.properties")) {
			data.load(in);
		}
		openingBalance = new BigDecimal(data.getProperty("balance"));
		for (String name : data.stringPropertyNames()) {
			if (name.startsWith("order.")) {
				orders.put(name.substring(6), new BigDecimal(data.getProperty(name)));
			}
		}
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(
				exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		String answer;
		synchronized (this) {
			Session session = session(exchange);
			switch (path) {
			case "/appv2/index/sendsms.html":
				answer = sendSms(session, form);
				break;
			case "/appv2/index/register.html":
				answer = register(session, form);
				break;
			case "/appv2/index/login.html":
				answer = login(session, form);
				break;
			case "/appv2/payment/balance.html":
				answer = pay(session, form);
				break;
			default:
				answer = refuse("未知的接口");
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/* the request's session, or a new one whose cookie the answer sets */
	private Session session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION) && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		Session session = new Session();
		sessions.put(id, session);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
		return session;
	}

	private String sendSms(Session session, Map<String, String> form) {
		String mobile = form.get("mobile");
		if (isEmpty(mobile)) {
			return refuse("手机号为空");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		session.codes.put(mobile, code);
		sms.println("[sms] " + mobile + " 验证码 " + code);
		return ok("验证码已发送");
	}

	private String register(Session session, Map<String, String> form) {
		String mobile = form.get("mobile");
		String code = form.get("code");
		if (isEmpty(mobile) || isEmpty(code) || isEmpty(form.get("password"))) {
			return refuse("请填写手机号、验证码和密码");
		}
		if (!code.equals(session.codes.get(mobile))) {
			return refuse("验证码错误");
		}
		if (passwords.containsKey(mobile)) {
			return refuse("该手机号已注册");
		}
		session.codes.remove(mobile);
		passwords.put(mobile, form.get("password"));
		balances.put(mobile, openingBalance);
		return ok("注册成功");
	}

	private String login(Session session, Map<String, String> form) {
		String mobile = form.get("mobile");
		String password = passwords.get(mobile);
		if (password == null || !password.equals(form.get("password"))) {
			return refuse("手机号或密码错误");
		}
		session.mobile = mobile;
		return ok("登录成功");
	}

	private String pay(Session session, Map<String, String> form) {
		if (session.mobile == null) {
			return refuse("请先登录");
		}
		String orderId = form.get("order_id");
		BigDecimal amount = orders.get(orderId);
		if (amount == null) {
			return refuse("订单不存在");
		}
		if (paidOrders.contains(orderId)) {
			return refuse("订单已支付");
		}
		String password = form.get("password");
		if (password == null || !MD5.getMD5(password).equals(passwords.get(session.mobile))) {
			return refuse("支付密码错误");
		}
		BigDecimal balance = balances.get(session.mobile);
		if (balance.compareTo(amount) < 0) {
			return refuse("余额不足");
		}
		balances.put(session.mobile, balance.subtract(amount));
		paidOrders.add(orderId);
		return ok("支付成功");
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String ok(String msg) {
		return "{\"ret\":0,\"msg\":\"" + msg + "\"}";
	}

	private static String refuse(String msg) {
		return "{\"ret\":1,\"msg\":\"" + msg + "\"}";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer server = new ApiServer("127.0.0.1", port, System.out);
		System.out.println("app API stand-in on http://127.0.0.1:" + server.port());
	}
}
