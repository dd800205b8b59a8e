/*
 * Talks to a game server and to a Facebook session. Public methods fill the shared paramBuffer
 * with key/value pairs and call sendRequest, which signs the request and tags the HTTP transaction
 * with an ACTION code. onEvent later routes on that code and the outcome, updates fields and fires
 * numbered events to listeners. Facebook events move state from STATE_NULL through logging in and
 * attaching to attached. Session, user and score fields persist through save and load, which read
 * and write the same order.
 */
package net.brinevio.robotek.game;

import mojo.EventSource;
import mojo.GameActivity;
import mojo.TextBuilder;
import mojo.NumberFormat;
import mojo.Locale;

public final class SocialClient extends EventSource {
	private static final String SERVER_URL = "http://server.example";
	private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	private static final int STATE_NULL = 0;
	private static final int STATE_LOGGING_IN = 1;
	private static final int STATE_FB_ATTACHING = 2;
	private static final int STATE_FB_ATTACHED = 3;
	
	private static final int ACTION_LOGIN = 0;
	private static final int ACTION_SET_AGENT = 1;
	private static final int ACTION_GET_NEWS = 2;
	private static final int ACTION_REDEEM = 3;
	private static final int ACTION_POST_SCORE = 4;
	private static final int ACTION_GET_LEADERBOARD = 5;
	private static final int ACTION_LINK_FB = 6;
	private static final int ACTION_GET_FRIENDS = 7;
	private static final int ACTION_GET_SCORES = 8;
	
	/**
	 * Holds alternating keys and values. Each request method refills it from index 0 and passes
	 * the pair count, so its 20 slots allow at most 10 pairs; login uses 8 and postFeed at most 7.
	 * It is static, so its contents last only until the next request overwrites them.
	 */
	private static final String[] paramBuffer = new String[20];
	/**
	 * Both arrays are indexed by score mode. bestScores keeps the best value the server accepted,
	 * and scores keeps the pending value, where zero means nothing to submit.
	 */
	private static int[] bestScores = new int[4];
	private static int[] scores = new int[4];
	
	private ObjectMap requestParams;
	private AuthSession facebook;
	private String agentName;
	private String sessionKey;
	private String sessionToken;
	/**
	 * Zero means the token never expires; see isLoggedIn.
	 */
	private long sessionExpiry;
	private String userId;
	private String userName;
	private String location;
	private String facebookId;
	private String displayName;
	private String firstName;
	private String accessToken;
	/**
	 * Set by markChecked and compared against news timestamps.
	 */
	private long lastCheck;
	private int state;
	/**
	 * mode and value record the submission in flight, and the ACTION_POST_SCORE success branch
	 * reads them back.
	 */
	private int mode;
	private int value;
	
	private String projectId;
	private String productId;
	private String distribution;
	private String version;
	private String baseKey;
	public static SocialClient instance;
	
	public SocialClient(String project, String product, String dist, String ver) {
		super();
		requestParams = new ObjectMap();
		// The static instance always points at the most recently constructed client.
		instance = this;
		RequestSigner.initKeys();
		projectId = project;
		productId = product;
		distribution = dist;
		version = ver;
		// A stored session counts only when its sessionKey equals this string, so a token saved by
		// another product, distribution or version is dropped on load.
		baseKey = product+"-"+dist+"-"+ver;
		facebook = GameActivity.createFacebook(FB_APP_ID);
		facebook.setListener(this);
	}
	
	public void load(ByteStream buffer) {
		if(buffer != null) {
			try {
				// Version 0 streams carry no location string.
				int version = buffer.readByte();
				int numScores = buffer.readShort();
				buffer.readInts(scores, 0, numScores);
				sessionKey = buffer.readString();
				sessionToken = buffer.readString();
				sessionExpiry = buffer.readLong();
				// A session saved under a different baseKey loses its token and expiry, but the
				// user fields after it are still read.
				if(!GameActivity.areEqual(baseKey, sessionKey)) {
					sessionToken = null;
					sessionExpiry = 0;
				}
				userId = buffer.readString();
				userName = buffer.readString();
				if(version > 0) {
					location = buffer.readString();
				}
				lastCheck = buffer.readLong();
				state = buffer.readByte();
				// Facebook fields exist in the stream only for the attached state. Any other saved
				// state is restored as STATE_NULL, since logging in and attaching cannot resume.
				if(state == STATE_FB_ATTACHED) {
					facebookId = buffer.readString();
					displayName = buffer.readString();
					firstName = buffer.readString();
					facebook.load(buffer);
					accessToken = facebook.getAccessToken();
				} else {
					state = STATE_NULL;
				}
			} catch(Exception ex) {
				sessionKey = null;
				sessionToken = null;
				sessionExpiry = 0;
				userId = null;
				userName = null;
				location = null;
				lastCheck = 0;
				state = STATE_NULL;
				facebookId = null;
				displayName = null;
				firstName = null;
				accessToken = null;
				if(facebook != null) {
					facebook.logout();
				}
			}
		}
	}
	
	public void save(ByteStream buffer) {
		// Always writes version 1 with location included; load must mirror this order field for
		// field.
		int version = 1;
		buffer.writeByte(version);
		buffer.writeInts(scores);
		buffer.writeString(sessionKey);
		buffer.writeString(sessionToken);
		buffer.writeLong(sessionExpiry);
		buffer.writeString(userId);
		buffer.writeString(userName);
		buffer.writeString(location);
		buffer.writeLong(lastCheck);
		buffer.writeByte(state);
		if(state == STATE_FB_ATTACHED) {
			buffer.writeString(facebookId);
			buffer.writeString(displayName);
			buffer.writeString(firstName);
			facebook.save(buffer);
		}
	}
	
	@Override
	public void onEvent(int e, Object source, Object data) {
		// Events from the Facebook session are handled here and never reach the HTTP branch below.
		if(source == facebook) {
			switch(e) {
				case 1:
				case 2:
					fireEvent(13, "Facebook login failed");
					break;
				case 3:
					state = STATE_LOGGING_IN;
					String token = facebook.getAccessToken();
					// A changed access token drops the cached facebookId, so /me is fetched again
					// for the new account. A known id skips straight to linking it with the
					// server.
					if(!GameActivity.areEqual(token, accessToken)) {
						facebookId = null;
						accessToken = token;
					}
					if(facebookId == null || facebookId.length() == 0) {
						facebook.request("/me", "GET", null, 0);
					} else {
						state = STATE_FB_ATTACHING;
						requestFacebookAgent();
					}
					break;
				// The response body is parsed as a JSON object. While logging in it is the /me
				// profile; in any other state it is taken as a finished feed post and fires event
				// 16.
				case 8:
					ObjectMap map = ImageBank.parseObject((String)data);
					if(map == null) {
						reportLoginFailure();
						return;
					}
					if(state == STATE_LOGGING_IN) {
						facebookId = ImageBank.getString(map, "id", null);
						displayName = ImageBank.getString(map, "name", null);
						firstName = ImageBank.getString(map, "first_name", null);
						// All three profile fields are required before linking; if any is missing,
						// event 13 reports a failed login.
						if(facebookId != null && displayName != null
							&& firstName != null) {
							state = STATE_FB_ATTACHING;
							requestFacebookAgent();
						} else {
							fireEvent(13, null);
						}
					} else {
						fireEvent(16, null);
					}
					break;
				case 7:
					reportLoginFailure();
					break;
			}
			return;
		}
		HttpTransaction transaction;
		HttpResponse response;
		int action;
		// The transaction's state holds the ACTION code given to sendRequest, so one listener can
		// route every reply.
		switch(e) {
			case 3:
				transaction = (HttpTransaction)source;
				action = transaction.getState();
				response = transaction.getResponse();
				switch(action) {
					case ACTION_LOGIN: {
						String text = response.getBodyText();
						// The reply is checked against requestParams, the map sendRequest last
						// filled for this login.
						ObjectMap agent = RequestSigner.verifyResponse(requestParams, text);
						if(agent == null) {
							fireEvent(1, null);
							break;
						}
						sessionToken = ImageBank.getString(agent, "session", null);
						userId = ImageBank.getString(agent, "id", null);
						userName = ImageBank.getString(agent, "name", null);
						location = ImageBank.getString(agent, "location", null);
						if(sessionToken == null || userName == null) {
							fireEvent(1, null);
							break;
						}
						// Tagging the token with baseKey lets load keep it across restarts of the
						// same build.
						sessionKey = baseKey;
						fireEvent(2, null);
						break;
					}
					case ACTION_SET_AGENT:
						// The name stored when the request was sent is applied only once the
						// server accepts it.
						userName = agentName;
						fireEvent(12, null);
						break;
					case ACTION_GET_NEWS: {
						String text = response.getBodyText();
						ObjectList list = ImageBank.parseArray(text);
						if(list == null) {
							fireEvent(7, null);
							return;
						}
						long now = GameActivity.now();
						ScoreRecord2[] news = new ScoreRecord2[list.size()];
						for(int i = 0; i < news.length; i++) {
							ScoreRecord2 n = new ScoreRecord2();
							ObjectMap entry = (ObjectMap)list.get(i);
							int time = ImageBank.getInt(entry, "time", 0);
							n.linkUrl = ImageBank.getString(entry, "link", null);
							n.title = ImageBank.getString(entry, "title", null);
							n.description = ImageBank.getString(entry, "message", null);
							n.imageUrl = ImageBank.getString(entry, "picture", null);
							// time is seconds ago. For example, time 120 gives a timestamp 120000
							// ms before now. An item is flagged when it is not newer than
							// lastCheck.
							n.timestamp = now - time*1000L;
							n.highlighted = n.timestamp <= lastCheck;
							news[i] = n;
						}
						fireEvent(8, news);
						break;
					}
					case ACTION_REDEEM: {
						String text = response.getBodyText();
						ObjectMap map = RequestSigner.verifyResponse(requestParams, text);
						if(map == null) {
							fireEvent(9, null);
							break;
						}
						String sku = ImageBank.getString(map, "product", null);
						if(sku == null) {
							fireEvent(9, null);
							break;
						}
						ItemRegistry items = ItemRegistry.instance;
						ItemType item = items.find(sku);
						if(item == null) {
							fireEvent(9, null);
							break;
						}
						// A redeemed code becomes a one-item purchase posted as event 5 to the
						// action source, then event 10 carries the item name.
						PurchaseItem[] pi = new PurchaseItem[1];
						pi[0] = new PurchaseItem();
						pi[0].setType(0);
						pi[0].setProductId(item.productId);
						pi[0].setTimestamp(GameActivity.now());
						pi[0].setProductKey(item.productId);
						PostedCall.post(GameActivity.getActionSource(),
							5, pi);
						fireEvent(10, item.name);
						break;
					} case ACTION_POST_SCORE: {
						// The best score is kept as a maximum, and the pending score is cleared so
						// hasScore(mode) turns false.
						bestScores[mode] = Math.max(bestScores[mode], value);
						scores[mode] = 0;
						fireEvent(4, null);
						break;
					} case ACTION_LINK_FB: {
						state = STATE_FB_ATTACHED;
						fireEvent(14, null);
						break;
					} case ACTION_GET_LEADERBOARD: {
						String text = response.getBodyText();
						ObjectList list = ImageBank.parseArray(text);
						if(list == null) {
							fireEvent(5, null);
							return;
						}
						RankEntry[] scores = new RankEntry[list.size()];
						for(int i = 0; i < scores.length; i++) {
							ObjectMap entry = (ObjectMap)list.get(i);
							// A nonzero "me" marks the player's own row and refreshes userName
							// from the server's copy.
							int me = ImageBank.getInt(entry, "me", 0);
							int time = ImageBank.getInt(entry, "time", 0);
							int rank = ImageBank.getInt(entry, "rank", -1);
							int value = ImageBank.getInt(entry, "score", 0);
							String name = ImageBank.getString(entry, "name", null);
							RankEntry record = new RankEntry();
							if(me != 0) {
								record.highlighted = true;
								userName = name;
							}
							record.onlineTime = time;
							record.position = rank;
							record.score = value;
							record.playerName = name;
							scores[i] = record;
						}
						fireEvent(6, scores);
						break;
					} case ACTION_GET_FRIENDS: {
						String text = response.getBodyText();
						ObjectList list = ImageBank.parseArray(text);
						if(list == null) {
							fireEvent(17, null);
							break;
						}
						RankEntry[] scores = parseScores(list);
						fireEvent(18, scores);
						break;
					} case ACTION_GET_SCORES: {
						String text = response.getBodyText();
						ObjectList list = ImageBank.parseArray(text);
						if(list == null) {
							fireEvent(19, null);
							break;
						}
						RankEntry[] scores = parseScores(list);
						fireEvent(20, scores);
						break;
					}
				}
				break;
			case 1:
			case 2:
				// request failed: report the failure event of the pending action
				transaction = (HttpTransaction)source;
				switch(transaction.getState()) {
					case ACTION_LOGIN:
						fireEvent(1, null);
						break;
					case ACTION_SET_AGENT:
						fireEvent(11, null);
						break;
					case ACTION_REDEEM:
						fireEvent(9, null);
						break;
					case ACTION_GET_NEWS:
						fireEvent(7, null);
						break;
					case ACTION_POST_SCORE:
						fireEvent(3, null);
						break;
					case ACTION_GET_LEADERBOARD:
						fireEvent(5, null);
						break;
					case ACTION_LINK_FB:
						fireEvent(13, null);
						break;
					case ACTION_GET_FRIENDS:
						fireEvent(17, null);
						break;
					case ACTION_GET_SCORES:
						fireEvent(19, null);
						break;
				}
				break;
		}
	}
	
	public boolean isLoggedIn() {
		// The token must be non-empty. A zero expiry never lapses; otherwise the token is valid
		// while now is before sessionExpiry.
		if(sessionToken == null || sessionToken.length() <= 0) {
			return false;
		}
		return sessionExpiry == 0 || GameActivity.now() < sessionExpiry; 
	}
	
	public void login() {
		// A valid session reports success at once, without a network call.
		if(isLoggedIn()) {
			fireEvent(2, null);
			return;
		}
		String udid = GameActivity.deviceId();
		String model = GameActivity.deviceModel();
		String system = GameActivity.deviceSystem();
		String loc = Locale.language();
		paramBuffer[0] = "project";
		paramBuffer[1] = projectId;
		paramBuffer[2] = "product";
		paramBuffer[3] = productId;
		paramBuffer[4] = "distribution";
		paramBuffer[5] = distribution;
		paramBuffer[6] = "version";
		paramBuffer[7] = version;
		paramBuffer[8] = "language";
		paramBuffer[9] = loc;
		paramBuffer[10] = "udid";
		paramBuffer[11] = udid;
		paramBuffer[12] = "model";
		paramBuffer[13] = model;
		paramBuffer[14] = "system";
		paramBuffer[15] = system;
		// Clearing the token first keeps sendRequest from attaching a stale session to the login.
		sessionToken = null;
		sendRequest(ACTION_LOGIN, 0, "/auth/session", paramBuffer, 8);
	}
	
	public String getUserName() {
		return userName;
	}

	public String getLocation() {
		return location;
	}

	public void setAgentName(String name) {
		paramBuffer[0] = "name";
		paramBuffer[1] = name;
		agentName = name;
		sendRequest(ACTION_SET_AGENT, 2, "/me/agent", paramBuffer, 1);
	}
	
	/**
	 * Raises the pending mode-0 score only when solved beats the accepted best; level is ignored.
	 * With best 5 and pending 6, solved 7 makes pending 7, while solved 4 changes nothing.
	 */
	public static void updateBest(int level, int solved) {
		if(solved > bestScores[0]) {
			scores[0] = Math.max(scores[0], solved);
		}
	}
	
	/**
	 * Overwrites the pending mode-1 score without comparing it to anything.
	 */
	public static void setLastScore(int level, int solved) {
		scores[1] = solved;
	}
	
	public static boolean hasScore(int mode) {
		return scores[mode] > 0;
	}
	
	/**
	 * Returns false with no request when nothing is pending. Otherwise it remembers mode and value
	 * for the success handler.
	 */
	public boolean submitScore(int mode) {
		int value = scores[mode];
		if(value <= 0) return false;
		paramBuffer[0] = "mode";
		paramBuffer[1] = String.valueOf(mode);
		paramBuffer[2] = "value";
		paramBuffer[3] = String.valueOf(value);
		this.mode = mode;
		this.value = value;
		sendRequest(ACTION_POST_SCORE, 2, "/me/leaderboard", paramBuffer, 2);
		return true;
	}
	
	/**
	 * Mode 0 and limits of 10 or less are left out. For example, mode 2, limit 5 and scope 1 send
	 * two pairs: mode and scope.
	 */
	public void requestLeaderboard(int mode, int scope, int limit) {
		int count = 0;
		if(mode > 0) {
			paramBuffer[count++] = "mode";
			paramBuffer[count++] = String.valueOf(mode);
		}
		if(limit > 10) {
			paramBuffer[count++] = "limit";
			paramBuffer[count++] = String.valueOf(limit);
		}
		paramBuffer[count++] = "scope";
		paramBuffer[count++] = String.valueOf(scope);
		sendRequest(ACTION_GET_LEADERBOARD, 0, "/me/leaderboard", paramBuffer, count/2);
	}
	
	public long getLastCheck() {
		return lastCheck;
	}
	
	public void markChecked() {
		lastCheck = GameActivity.now();
	}
	
	/**
	 * Sends no pairs, so the request carries only the session token.
	 */
	public void requestNews() {
		if(!isLoggedIn()) {
			fireEvent(7, null);
			return;
		}
		sendRequest(ACTION_GET_NEWS, 0, "/me/news", paramBuffer, 0);
	}
	
	/**
	 * The item registry and an available action source are checked up front because the success
	 * branch needs both to grant the item.
	 */
	public void redeemCode(String code) {
		if(!isLoggedIn()) {
			fireEvent(9, null);
			return;
		}
		ActionSource activity = GameActivity.getActionSource();
		ItemRegistry items = ItemRegistry.instance;
		if(items == null || activity == null || !activity.isAvailable()) {
			fireEvent(9, null);
			return;
		}
		paramBuffer[0] = "code";
		paramBuffer[1] = code;
		sendRequest(ACTION_REDEEM, 0, "/me/redeem", paramBuffer, 1);
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public boolean canPublish() {
		return state == STATE_FB_ATTACHED && facebook.isReady();
	}
	
	/**
	 * An attached and ready session reports event 14 at once. Otherwise state resets and a
	 * Facebook login with publish permissions starts, and its result comes back through onEvent.
	 */
	public void requestPublish() {
		if(!isLoggedIn()) {
			fireEvent(13, null);
			return;
		}
		if(canPublish()) {
			fireEvent(14, null);
			return;
		} else {
			state = STATE_NULL;
		}
		facebook.login("publish_stream,offline_access");
	}
	
	public void logout() {
		state = STATE_NULL;
		facebookId = null;
		displayName = null;
		firstName = null;
		accessToken = null;
		facebook.logout();
	}
	
	/**
	 * Before attachment a failure counts as a failed login (13); once attached it counts as a
	 * failed publish (15).
	 */
	private void reportLoginFailure() {
		if(state < STATE_FB_ATTACHED) {
			fireEvent(13, null);
		} else {
			fireEvent(15, null);
		}
	}
	
	/**
	 * Links facebookId to the server agent; success moves state to STATE_FB_ATTACHED.
	 */
	private void requestFacebookAgent() {
		paramBuffer[0] = "facebook";
		paramBuffer[1] = facebookId;
		sendRequest(ACTION_LINK_FB, 2, "/me/agent", paramBuffer, 1);

	}
	
	/**
	 * Null arguments are left out. The post goes straight to Facebook, so its result arrives as
	 * Facebook event 8 or 7, not as an HTTP transaction.
	 */
	public void postFeed(String user, String message, String link,
		String name, String caption, String description, String picture,
		String actions) {
		if(!canPublish()) {
			fireEvent(15, null);
			return;
		}
		int count = 0;
		if(message != null) {
			paramBuffer[count++] = "message";
			paramBuffer[count++] = message;
		}
		if(link != null) {
			paramBuffer[count++] = "link";
			paramBuffer[count++] = link;
		}
		if(name != null) {
			paramBuffer[count++] = "name";
			paramBuffer[count++] = name;
		}
		if(caption != null) {
			paramBuffer[count++] = "caption";
			paramBuffer[count++] = caption;
		}
		if(description != null) {
			paramBuffer[count++] = "description";
			paramBuffer[count++] = description;
		}
		if(picture != null) {
			paramBuffer[count++] = "picture";
			paramBuffer[count++] = picture;
		}
		if(actions != null) {
			paramBuffer[count++] = "actions";
			paramBuffer[count++] = actions;
		}
		String path = "/"+user+"/feed";
		facebook.request(path, "POST", paramBuffer, count/2);
	}
	
	public void requestFriends(int mode) {
		int count = 0;
		if(mode > 0) {
			paramBuffer[count++] = "mode";
			paramBuffer[count++] = String.valueOf(mode);
		}
		sendRequest(ACTION_GET_FRIENDS, 0, "/me/friends", paramBuffer, count/2);
	}
	
	/**
	 * Always sends scope and the top10 filter, adding mode only when it is positive.
	 */
	public void requestFriendScores(int mode, int scope) {
		int count = 0;
		if(mode > 0) {
			paramBuffer[count++] = "mode";
			paramBuffer[count++] = String.valueOf(mode);
		}
		paramBuffer[count++] = "scope";
		paramBuffer[count++] = String.valueOf(scope);
		paramBuffer[count++] = "filter";
		paramBuffer[count++] = "top10";
		sendRequest(ACTION_GET_SCORES, 0, "/me/friends", paramBuffer, count/2);
	}
	
	/**
	 * position is the 0-based list index, not a server rank. A row is highlighted when its uid
	 * equals facebookId.
	 */
	private RankEntry[] parseScores(ObjectList list) {
		RankEntry[] scores = new RankEntry[list.size()];
		for(int i = 0; i < scores.length; i++) {
			ObjectMap entry = (ObjectMap)list.get(i);
			String id = ImageBank.getString(entry, "uid", null);
			String name = ImageBank.getString(entry, "name", null);
			int time = ImageBank.getInt(entry, "time", 0);
			int value = ImageBank.getInt(entry, "score", 0);
			RankEntry record = new RankEntry();
			if(GameActivity.areEqual(facebookId, id)) {
				record.highlighted = true;
			}
			record.title = id;
			record.onlineTime = time;
			record.position = i;
			record.score = value;
			record.playerName = name;
			scores[i] = record;
		}
		return scores;
	}
	
	/**
	 * Copies count pairs from params, adds the session token if there is one, and signs against
	 * the "server" property or SERVER_URL. The transaction's state carries action so onEvent can
	 * route the reply.
	 */
	private void sendRequest(int action, int type, String path, String[] params, int count) {
		requestParams.clear();
		for(int i = 0; i < count; i++) {
			String key = params[i*2];
			String value = params[i*2+1];
			requestParams.put(key, value);
		}
		if(sessionToken != null && sessionToken.length() > 0) {
			requestParams.put("session", sessionToken);
		}
		HttpRequest request = RequestSigner.signRequest(type, GameActivity.getProperty("server", SERVER_URL)+path, requestParams);
		HttpResponse response = new HttpResponse();
		HttpTransaction transaction = GameActivity.createTransaction(request, response);
		transaction.setState(action);
		transaction.setListener(this);
		transaction.execute();
	}
	
	/**
	 * duration is in seconds. Minutes show only when hours are zero, even with days present. For
	 * example, 93784 s gives 1563 min, so m=3, then 26 h gives h=2 and d=1, making "1d 2h ago".
	 * 86700 s gives "1d 5m ago", and under a minute gives "0m ago".
	 */
	public static String formatTimeAgo(String name, int duration) {
		duration = Math.max(duration, 0);
		duration /= 60;
		int m = duration%60;
		duration /= 60;
		int h = duration%24;
		duration /= 24;
		int d = duration;
		TextBuilder builder = new TextBuilder();
		if(name != null) {
			builder.append(name);
			builder.appendChar(' ');
		}
		if(d > 0) {
			NumberFormat.appendInt(builder, d);
			builder.append("d ");
		}
		if(h > 0) {
			NumberFormat.appendInt(builder, h);
			builder.append("h ");
		} else {
			NumberFormat.appendInt(builder, m);
			builder.append("m ");
		}
		builder.append("ago");
		return builder.toString();
	}
}
