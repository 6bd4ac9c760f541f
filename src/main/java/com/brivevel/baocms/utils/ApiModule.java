/*
 * Builds the Retrofit client for the app API. apiService creates a fresh adapter on each call, so
 * a changed Global.API_URL or session cookie applies to the next request.
 */
package com.brivevel.baocms.utils;

import com.brivevel.baocms.BaoCMSApplication;
import com.brivevel.baocms.model.LoginRepo;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

/* the site's app API, at Global.API_URL */
public class ApiModule {

	public interface ApiService {
		/**
		 * These methods take ctl, act, client in that order but fill /{client}/{ctl}/{act}. For
		 * example, ctl "index", act "login" and client "appv2" give /appv2/index/login.html.
		 */
		@FormUrlEncoded
		@POST("/{client}/{ctl}/{act}.html")
		void requestSms(@Path("ctl") String ctl, @Path("act") String act,
				@Path("client") String client, @Field("mobile") String mobile,
				Callback<LoginRepo> callback);

		@FormUrlEncoded
		@POST("/{client}/{ctl}/{act}.html")
		void requestRegister(@Path("ctl") String ctl, @Path("act") String act,
				@Path("client") String client, @Field("mobile") String mobile,
				@Field("code") String code, @Field("password") String password,
				Callback<LoginRepo> callback);

		@FormUrlEncoded
		@POST("/{client}/{ctl}/{act}.html")
		void requestLogin(@Path("ctl") String ctl, @Path("act") String act,
				@Path("client") String client, @Field("mobile") String mobile,
				@Field("password") String password, Callback<LoginRepo> callback);

		/**
		 * The balance payment has a fixed path; order_id, code and password go as form fields.
		 */
		@FormUrlEncoded
		@POST("/appv2/payment/balance.html")
		void requestPay(@Field("order_id") String order_id,
				@Field("code") String code, @Field("password") String password,
				Callback<LoginRepo> callback);
	}

	public static ApiService apiService() {
		return new RestAdapter.Builder().setEndpoint(Global.API_URL)
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// The Cookie header goes out only once a session is known; requests before
						// the first login carry none.
						if (!Utils.isEmpty(BaoCMSApplication.cookieStore)) {
							request.addHeader("Cookie", BaoCMSApplication.cookieStore);
						}
					}
				}).build().create(ApiService.class);
	}
}
