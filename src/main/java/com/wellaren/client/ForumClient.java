/*
 * Each public call sends one request through request and gives the reply's data object to a small
 * parser that copies named fields into a model object. call fills success and message for every
 * reply, and data only on success. Apart from the base URL no state is kept between calls.
 */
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

	/**
	 * data is null whenever success is false or the reply had no data object; message is whatever
	 * the server sent, or null.
	 */
	public static final class Result<T> {
		public boolean success;
		public String message;
		public T data;
	}

	public Result<ForumInfo> forumInfo() throws IOException {
		return call("/info", null, data -> {
			ForumInfo info = new ForumInfo();
			info.allowRegistration = text(data, "allowRegistration");
			info.publicPeople = text(data, "publicPeople");
			info.guestSearch = text(data, "guestSearch");
			info.messages = text(data, "messages");
			info.conversations = text(data, "conversations");
			return info;
		});
	}

	public Result<Account> signIn(String username, String password) throws IOException {
		// Null fields are sent as empty values. URL encoding turns, say, "a b&c" into "a+b%26c",
		// so a password can't split the form.
		String form = "username=" + URLEncoder.encode(username == null ? "" : username, "UTF-8")
				+ "&password=" + URLEncoder.encode(password == null ? "" : password, "UTF-8");
		return call("/login", form, data -> {
			Account account = new Account();
			account.userId = text(data, "userId");
			account.username = text(data, "username");
			account.avatarUrl = text(data, "avatarUrl");
			return account;
		});
	}

	public Result<ForumStatistics> statistics() throws IOException {
		return call("/statistics", null, data -> {
			ForumStatistics statistics = new ForumStatistics();
			statistics.totalThreads = number(data, "totalThreads");
			statistics.totalPosts = number(data, "totalPosts");
			statistics.totalMembers = number(data, "totalMembers");
			statistics.activeMembers = number(data, "activeMembers");
			statistics.totalOnline = number(data, "totalOnline");
			statistics.guestOnline = number(data, "guestOnline");
			return statistics;
		});
	}

	/** Reads a reply's data. */
	private interface Parser<T> {
		T parse(JSONObject data);
	}

	/** The reply as a Result, its data read by the parser when the call succeeded. */
	private <T> Result<T> call(String path, String form, Parser<T> parser) throws IOException {
		JSONObject reply = request(path, form);
		Result<T> result = new Result<T>();
		result.success = reply.optBoolean("success");
		result.message = text(reply, "message");
		JSONObject data = reply.optJSONObject("data");
		// A failed reply is never parsed, even if it carries data.
		if (result.success && data != null) {
			result.data = parser.parse(data);
		}
		return result;
	}

	/** GETs the path, or POSTs the form when there is one, and parses the reply. */
	private JSONObject request(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			// Ten seconds each for connecting and reading; a timeout reaches the caller as an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// A form turns the request into a POST; without one it stays a GET.
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			// For statuses of 400 and up the body comes from the error stream, since
			// getInputStream throws there; a JSON body read from it still becomes a normal failed
			// Result.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The error stream may be null; the body then stays empty and fails to parse below.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return new JSONObject(body.toString("UTF-8"));
		} catch (JSONException ex) {
			// A body that is not a JSON object, an empty one included, becomes an IOException, so
			// callers handle it like a network failure.
			throw new IOException("bad reply from " + baseUrl + path, ex);
		} finally {
			connection.disconnect();
		}
	}

	private static String text(JSONObject object, String key) {
		// A missing key and a JSON null both give null; other values come back as text, so a flag
		// sent as the number 1 reads as "1".
		return object.isNull(key) ? null : object.optString(key);
	}

	private static Long number(JSONObject object, String key) {
		// Same null rule as text, with the value read through optLong.
		return object.isNull(key) ? null : object.optLong(key);
	}
}
