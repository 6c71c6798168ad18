package com.wellaren.client;

import com.wellaren.model.forum.ForumModule.Account;
import com.wellaren.model.forum.ForumModule.ForumInfo;
import com.wellaren.model.forum.ForumStatistics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks plain HTTP to a forum server at a base URL. Every reply is a JSON object with success,
 * message and data, which becomes a Result.
 */
public final class ForumClient {
	private final String baseUrl;

	public ForumClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public static final class Result<T> {
		public boolean success;
		public String message;
		public T data;
	}

	public Result<ForumInfo> forumInfo() throws IOException {
		JSONObject reply = call("/info", null);
		Result<ForumInfo> result = result(reply);
		JSONObject data = reply.optJSONObject("data");
		if (result.success && data != null) {
			result.data = new ForumInfo();
			result.data.allowRegistration = text(data, "allowRegistration");
			result.data.publicPeople = text(data, "publicPeople");
			result.data.guestSearch = text(data, "guestSearch");
			result.data.messages = text(data, "messages");
			result.data.conversations = text(data, "conversations");
		}
		return result;
	}

	public Result<Account> signIn(String username, String password) throws IOException {
		String form = "username=" + URLEncoder.encode(username == null ? "" : username, "UTF-8")
				+ "&password=" + URLEncoder.encode(password == null ? "" : password, "UTF-8");
		JSONObject reply = call("/login", form);
		Result<Account> result = result(reply);
		JSONObject data = reply.optJSONObject("data");
		if (result.success && data != null) {
			result.data = new Account();
			result.data.userId = text(data, "userId");
			result.data.username = text(data, "username");
			result.data.avatarUrl = text(data, "avatarUrl");
		}
		return result;
	}

	public Result<ForumStatistics> statistics() throws IOException {
		JSONObject reply = call("/statistics", null);
		Result<ForumStatistics> result = result(reply);
		JSONObject data = reply.optJSONObject("data");
		if (result.success && data != null) {
			result.data = new ForumStatistics();
			result.data.totalThreads = number(data, "totalThreads");
			result.data.totalPosts = number(data, "totalPosts");
			result.data.totalMembers = number(data, "totalMembers");
			result.data.activeMembers = number(data, "activeMembers");
			result.data.totalOnline = number(data, "totalOnline");
			result.data.guestOnline = number(data, "guestOnline");
		}
		return result;
	}

	/** GETs the path, or POSTs the form when there is one, and parses the reply. */
	private JSONObject call(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return new JSONObject(body.toString("UTF-8"));
		} catch (JSONException ex) {
			throw new IOException("bad reply from " + baseUrl + path, ex);
		} finally {
			connection.disconnect();
		}
	}

	private static <T> Result<T> result(JSONObject reply) {
		Result<T> result = new Result<T>();
		result.success = reply.optBoolean("success");
		result.message = text(reply, "message");
		return result;
	}

	private static String text(JSONObject object, String key) {
		return object.isNull(key) ? null : object.optString(key);
	}

	private static Long number(JSONObject object, String key) {
		return object.isNull(key) ? null : object.optLong(key);
	}
}
