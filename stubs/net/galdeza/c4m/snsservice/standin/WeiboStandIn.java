package net.galdeza.c4m.snsservice.standin;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Sina Weibo and Tencent Weibo sign-in and posting services. Those are servers
 * and are not rebuilt here; SNSService calls this class where it would call them.
 * 
 * It serves one local account, ACCOUNT. Signing in answers at once with a new token of the form
 * "standin-weibo-AGENT-UUID" (AGENT 0 for Sina, 1 for Tencent). Posting with such a token writes
 * the text and the picture as files into weibo-outbox in the app's cache directory; nothing is
 * sent anywhere.
 */
public class WeiboStandIn {
	public static final int SINA = 0;
	public static final int TENCENT = 1;

	/**
	 * 唯一的本地账号，即其昵称。
	 */
	public static final String ACCOUNT = "示例账号";

	/**
	 * 腾讯微博的open id，对该账号固定。
	 */
	public static final String OPEN_ID = UUID.nameUUIDFromBytes(
			ACCOUNT.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");

	/**
	 * Token有效期（毫秒）：30天。
	 */
	public static final long LIFETIME = 30L * 24 * 60 * 60 * 1000;

	/**
	 * 应用缓存目录下的发件箱。
	 */
	public static final String OUTBOX = "weibo-outbox";

	private static final String TOKEN_PREFIX = "standin-weibo-";

	// Group 1 is the agent the token was issued for.
	private static final Pattern TOKEN = Pattern.compile(TOKEN_PREFIX
			+ "([01])-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");

	/**
	 * 登录结果。
	 */
	public static class Grant {
		public final String token;
		public final long lifetime;
		public final String screenName;
		// null for Sina.
		public final String openId;

		Grant(String token, long lifetime, String screenName, String openId) {
			this.token = token;
			this.lifetime = lifetime;
			this.screenName = screenName;
			this.openId = openId;
		}
	}

	/**
	 * 登录。Answers at once; null for an agent other than SINA and TENCENT.
	 */
	public static Grant signIn(int agent) {
		if (agent != SINA && agent != TENCENT) {
			return null;
		}
		return new Grant(TOKEN_PREFIX + agent + "-" + UUID.randomUUID(), LIFETIME, ACCOUNT,
				agent == TENCENT ? OPEN_ID : null);
	}

	/**
	 * 登录的Activity返回结果。signIn answers at once, so no sign-in is ever pending here and
	 * every result belongs to someone else: it is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 根据Token取昵称。null for a token this stand-in did not issue.
	 */
	public static String screenName(String token) {
		return agentOf(token) < 0 ? null : ACCOUNT;
	}

	/**
	 * 发微博：writes TIME-AGENT.txt (the text, UTF-8) and TIME-AGENT.jpg (the picture, if any)
	 * into cacheDir/weibo-outbox. Returns false, writing nothing, for a token not issued by
	 * signIn for this agent. The picture is compressed before this returns, so the caller may
	 * recycle it afterwards.
	 */
	public static boolean post(int agent, String token, String text, Bitmap image,
			File cacheDir) throws IOException {
		if (agentOf(token) != agent) {
			return false;
		}
		File outbox = new File(cacheDir, OUTBOX);
		if (!outbox.isDirectory() && !outbox.mkdirs()) {
			throw new IOException("Cannot create " + outbox);
		}
		String name = System.currentTimeMillis() + "-" + agent;
		try (OutputStream out = new FileOutputStream(new File(outbox, name + ".txt"))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		if (image != null) {
			try (OutputStream out = new FileOutputStream(new File(outbox, name + ".jpg"))) {
				if (!image.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					throw new IOException("Cannot compress the picture");
				}
			}
		}
		return true;
	}

	/**
	 * The agent a token was issued for, or -1 for an empty token or one of another form.
	 */
	private static int agentOf(String token) {
		if (token == null) {
			return -1;
		}
		Matcher m = TOKEN.matcher(token);
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}
}
