/*
 * Runs the share flow for Main as a bound service: onBind hands out a fresh SNSBinder, whose init
 * must be called before any other method because every method reads _config or toasts through
 * _activity. Sign-in state lives in the per-agent token, expiry and open id fields of Main's
 * Config and is persisted through ConfigHelper on every change; the binder itself caches only
 * display names in _usernames. Each public action reports its outcome with a short toast chosen
 * from per-agent string tables.
 */
package net.galdeza.c4m.snsservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.config.ConfigHelper;
import net.galdeza.c4m.snsservice.standin.WeiboStandIn;

/**
 * Bound service for Weibo sign-in and sharing. Agent 0 is Sina Weibo, agent 1 Tencent Weibo.
 * Main keeps the binder in _sb and calls init once the binding connects. Sign-in and posting go
 * to WeiboStandIn, which stands in for the two Weibo services; its outbox is in the app's own cache
 * directory, outside the comic folder.
 */
public class SNSService extends Service {
	public static final String TAG = "SNSService";

	/**
	 * 各代理的提示文字，下标为代理。Tencent has no logout string, so both use Sina's.
	 */
	private static final int[] AUTH_SUCCED = { R.string.sina_weibo_auth_succed,
			R.string.tencent_weibo_auth_succed };
	/**
	 * Each table is indexed by agent, so only 0 and 1 are valid agents for any method that toasts.
	 */
	private static final int[] AUTH_FAILED = { R.string.sina_weibo_auth_failed,
			R.string.tencent_weibo_auth_failed };
	private static final int[] MSG_SUCCED = { R.string.sina_weibo_msg_succed,
			R.string.tencent_weibo_msg_succed };
	private static final int[] MSG_ERROR = { R.string.sina_weibo_msg_error,
			R.string.tencent_weibo_msg_failed };
	private static final int[] MSG_IOEXCP = { R.string.sina_weibo_msg_ioexcp,
			R.string.tencent_weibo_msg_ioexcp };

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new binder with empty state, so init has to run again on each one.
		return new SNSBinder();
	}

	public class SNSBinder extends Binder {
		// Activity对象，用于Toast。
		Main _activity = null;
		// 配置文件对象，即Main._config。
		Config _config = null;
		// 各代理登录账号的昵称，下标为代理。
		String[] _usernames = new String[2];

		/**
		 * 初始化。Called once the binding connects; learns the names of the accounts still signed
		 * in from their stored tokens.
		 */
		public void init(Main activity) {
			this._activity = activity;
			this._config = activity._config;
			// Only agents whose token is present and unexpired get a name here; the others stay
			// null, which getUsername also reports for them.
			for (int agent = 0; agent < _usernames.length; agent++) {
				if (isAvailable(agent)) {
					_usernames[agent] = WeiboStandIn.screenName(getToken(agent));
				}
			}
		}

		/**
		 * 登录。
		 */
		public void login(int agent) {
			// A null grant means sign-in did not succeed; nothing is saved, so an earlier token
			// for the agent stays as it was.
			WeiboStandIn.Grant grant = WeiboStandIn.signIn(agent);
			if (grant == null) {
				toast(AUTH_FAILED[agent]);
				return;
			}
			// The expiry is stored as the absolute time in milliseconds.
			saveAuth(agent, grant.token,
					String.valueOf(System.currentTimeMillis() + grant.lifetime), grant.openId);
			// The saved expiry is the current time plus grant.lifetime: with a lifetime of 3600000
			// the token counts as valid for one hour, after which isAvailable is false and
			// getUsername returns null although this name stays cached.
			_usernames[agent] = grant.screenName;
			toast(AUTH_SUCCED[agent]);
		}

		/**
		 * 注销。
		 */
		public void logout(int agent) {
			// Clearing the token makes isAvailable false at once, since a null token fails its
			// first check.
			saveAuth(agent, null, null, null);
			_usernames[agent] = null;
			toast(R.string.sina_weibo_logout_succ);
		}

		/**
		 * 是否已登录且Token未过期。
		 */
		public boolean isAvailable(int agent) {
			String token = getToken(agent);
			String expires = agent == 0 ? _config.WEIBO_SINA_EXPIRES_IN
					: _config.WEIBO_TENCENT_EXPIRES_IN;
			// An empty token also counts as signed out, as does a token with no stored expiry.
			if (token == null || token.isEmpty() || expires == null) {
				return false;
			}
			try {
				// A stored expiry that does not parse as a long is treated as expired instead of
				// throwing.
				return Long.parseLong(expires) > System.currentTimeMillis();
			} catch (NumberFormatException e) {
				return false;
			}
		}

		/**
		 * 获取用户名，未登录时为null。Answers from what the binder already knows, so it may be
		 * called on the UI thread.
		 */
		public String getUsername(int agent) {
			// The cached name is hidden, not cleared, once the token expires.
			return isAvailable(agent) ? _usernames[agent] : null;
		}

		/**
		 * 分享：发送文字和图片。The picture is written out before this returns, so the caller may
		 * recycle it afterwards.
		 */
		public void share(int agent, String text, Bitmap image) {
			// The sending toast appears before the post, which is called synchronously on the
			// calling thread.
			toast(R.string.weibo_sending);
			try {
				// If the agent is not signed in, the && skips the post entirely, so nothing is
				// written and MSG_ERROR is shown; the reader controls test relies on this by
				// checking that no outbox folder exists.
				boolean posted = isAvailable(agent)
						&& WeiboStandIn.post(agent, getToken(agent), text, image,
								_activity.getCacheDir());
				toast(posted ? MSG_SUCCED[agent] : MSG_ERROR[agent]);
			} catch (IOException e) {
				// An IOException from the post gets its own message, distinct from the false
				// result that shows MSG_ERROR.
				Log.e(TAG, "分享失败", e);
				toast(MSG_IOEXCP[agent]);
			}
		}

		/**
		 * 将Activity返回结果交给该代理的登录。
		 */
		public void onActivityResult(int agent, int requestCode, int resultCode, Intent data) {
			WeiboStandIn.onActivityResult(requestCode, resultCode, data);
		}

		private String getToken(int agent) {
			// Any agent other than 0 reads the agent 1 fields.
			return agent == 0 ? _config.WEIBO_SINA_ACCESS_TOKEN : _config.WEIBO_TENCENT_TOKEN;
		}

		/**
		 * 保存该代理的Token、过期时间和open id（仅腾讯）；null清除。
		 */
		private void saveAuth(int agent, String token, String expires, String openId) {
			if (agent == 0) {
				_config.WEIBO_SINA_ACCESS_TOKEN = token;
				_config.WEIBO_SINA_EXPIRES_IN = expires;
			} else {
				_config.WEIBO_TENCENT_TOKEN = token;
				_config.WEIBO_TENCENT_EXPIRES_IN = expires;
				_config.WEIBO_TENCENT_OPEN_ID = openId;
			}
			// The whole Config is written to ConfigHelper's local source on every sign-in and
			// logout, so callers need not save it themselves.
			ConfigHelper.save(ConfigHelper.SRC_LOCAL, _config);
		}

		private void toast(int resId) {
			// The activity passed to init is the toast context, so toasting before init has no
			// context.
			Toast.makeText(_activity, resId, Toast.LENGTH_SHORT).show();
		}
	}
}
