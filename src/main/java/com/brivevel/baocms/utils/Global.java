package com.brivevel.baocms.utils;

public class Global {
	/* the app API's address */
	public static String API_URL = "http://www.portal.example";
	/* the logged-in session cookie */
	public static String Cookie;
	/* the location cookies the site set (community_id=...;ele=...) */
	public static String Dingwei_Cookie;
	/* "mcenter": MainActivity shows the member centre */
	public static String tag;
	public static String token;
	/* open pages reload on resume */
	public static boolean SHOPCART_REFRESH;
}
