package com.brivevel.baocms.model;

/* an answer of the app API: ret 0 is success, msg says what happened */
public class LoginRepo {
	public int ret;
	public String msg;
}
