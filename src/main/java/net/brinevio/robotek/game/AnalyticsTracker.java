/*
 * Keeps a persistent visitor record (visitor id, session count, first, previous and current visit
 * times, campaign data) and reports page views as HTTP GET requests to an analytics endpoint. load
 * restores the record from a stream, or with a null stream derives only the visitor id from a
 * CRC-32 of the device id. trackSession must run before trackPage, because trackPage ignores every
 * call while currentVisit is zero. The request URL is split into a cached prefix with the fixed
 * and cookie parameters, built by buildUrlPrefix, and a per-hit tail. Only one request is in
 * flight at a time: sending is set before execute and cleared in onEvent.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.GameActivity;
import mojo.NumberFormat;
import mojo.TextBuilder;

public final class AnalyticsTracker extends ImageBank {
    private static Crc32 hasher;
    public static AnalyticsTracker instance;
    private String accountId;
    private String hostName;
    /**
     * Length of the prefix held in urlBuffer; each hit truncates the buffer back to it before
     * appending its own parameters.
     */
    private int prefixLength;
    /**
     * Non-negative once load or reset has set it, because the sign bit is masked off.
     */
    private int visitorId;
    private int sessionCount;
    private long firstVisit;
    private long previousVisit;
    private long currentVisit;
    private long campaignStart;
    /**
     * Session count at the moment the campaign value last changed.
     */
    private int campaignSessions;
    /**
     * Number of times the stored campaign value has changed.
     */
    private int campaignCount;
    /**
     * Campaign string that is saved and sent; campaignParams is the value set by setCampaign for
     * this run and is copied here by updateCampaign when it differs.
     */
    private String campaignValue;
    private String campaignParams;
    private String lastPage;
    private TextBuilder urlBuffer;
    private String userAgentLabel;
    /**
     * Set by the first sent hit; until then save writes nothing.
     */
    private boolean pageTracked;
    private boolean sending;
    
    public AnalyticsTracker(String accountId, String hostName) {
        // The static instance is what trackPage registers as the transaction listener, so onEvent
        // runs on this tracker.
        instance = this;
        this.accountId = accountId;
        this.hostName = nullIfEmpty(hostName);
    }
    
    /**
     * Turns "" into null so later checks only need to test for null; null passes through
     * unchanged.
     */
    private static String nullIfEmpty(String text) {
        if (text != null) {
            if (text.length() == 0) {
                text = null;
            }
        }
        return text;
    }
    
    public final boolean save(ByteStream stream) {
        // Returns false and writes nothing until trackPage has sent at least one hit. The write
        // order must match the read order in load.
        boolean saved = false;
        if (pageTracked) {
            // Leading byte that load reads and discards.
            stream.writeByte(0);
            stream.writeInt(visitorId);
            stream.writeInt(sessionCount);
            stream.writeLong(firstVisit);
            // the current visit is stored as the previous visit of the next session
            stream.writeLong(currentVisit);
            stream.writeLong(campaignStart);
            stream.writeInt(campaignSessions);
            stream.writeInt(campaignCount);
            stream.writeString(campaignValue);
            saved = true;
        }
        return saved;
    }
    
    public final void load(ByteStream stream) {
        if (stream == null) {
            // A null stream means there is no saved record: only the visitor id is set and every
            // counter keeps its default.
            String deviceId = GameActivity.getDeviceId();
            visitorId = hashString(deviceId);
            // Clears the sign bit, so a hash of 0xFFFFFFFF becomes 0x7FFFFFFF.
            visitorId &= 0x7FFFFFFF;
            return;
        }
        try {
            stream.readByte();
            visitorId = stream.readInt();
            sessionCount = stream.readInt();
            firstVisit = stream.readLong();
            // The saved currentVisit comes back as previousVisit, and trackSession then stamps a
            // new currentVisit.
            previousVisit = stream.readLong();
            campaignStart = stream.readLong();
            campaignSessions = stream.readInt();
            campaignCount = stream.readInt();
            campaignValue = nullIfEmpty(stream.readString());
        } catch (Exception e) {
            try {
                reset();
            } catch (Exception e2) {
                reset();
            }
        }
    }
    
    private void reset() {
        // The visitor id is derived from the device id again, so it stays the same across resets
        // on one device.
        String deviceId = GameActivity.getDeviceId();
        visitorId = hashString(deviceId);
        visitorId &= 0x7FFFFFFF;
        sessionCount = 0;
        firstVisit = 0;
        previousVisit = 0;
        campaignStart = 0;
        campaignSessions = 0;
        campaignCount = 0;
        campaignValue = null;
    }
    
    public final void setCampaign(String name, String source, String medium, String content, String term) {
        // Builds a pipe-separated key=value string, e.g. source s, name n and medium m give
        // "utmcsr=s|utmccn=n|utmcmd=m"; term and content are appended only when non-null.
        TextBuilder value = new TextBuilder();
        value.append("utmcsr=").append(source);
        value.append("|utmccn=").append(name);
        value.append("|utmcmd=").append(medium);
        if (term != null) {
            value.append("|utmctr=").append(term);
        }
        if (content != null) {
            value.append("|utmcct=").append(content);
        }
        this.campaignParams = value.toString();
        // Before the first session the new value is only kept in campaignParams; trackSession
        // applies it later.
        if (currentVisit != 0L) {
            updateCampaign(GameActivity.currentTimeMillis() / 1000L);
        }
        // Rebuilds the cached prefix so that later hits carry the new campaign cookie.
        if (urlBuffer != null) {
            prefixLength = buildUrlPrefix(urlBuffer);
        }
    }
    
    public final void trackSession() {
        // Times are in whole seconds.
        sessionCount++;
        long now = GameActivity.currentTimeMillis() / 1000L;
        // On the first session ever, first and previous visit are both set to now.
        if (firstVisit == 0) {
            firstVisit = now;
            previousVisit = now;
        }
        currentVisit = now;
        updateCampaign(now);
    }
    
    private void updateCampaign(long campaignStart) {
        // The parameter shadows the field. An unchanged campaign string does nothing, so repeating
        // setCampaign or trackSession with the same value leaves the count and start time alone.
        if (!GameActivity.objectsEqual(campaignValue, campaignParams)) {
            this.campaignStart = campaignStart;
            campaignSessions = sessionCount;
            campaignCount++;
            campaignValue = campaignParams;
        }
    }
    
    public final void trackPage(String title) {
        if (title != null) {
            // The hit is skipped for a null title, before any session, while a request is in
            // flight, for the same title as the last hit, or without network. lastPage is set only
            // when a hit is sent, so a skipped title can be sent later.
            if (currentVisit != 0L && !sending) {
                if (!GameActivity.objectsEqual(lastPage, title)) {
                    if (GameActivity.isNetworkAvailable()) {
                        this.lastPage = title;
                        pageTracked = true;
                        // The prefix is built lazily on the first hit, so it holds the visit times
                        // and campaign as they are at that moment.
                        if (urlBuffer == null) {
                            urlBuffer = new TextBuilder(512);
                            prefixLength = buildUrlPrefix(urlBuffer);
                        }
                        // drop the per-request parameters of the previous hit
                        urlBuffer.setLength(prefixLength);
                        // Low 31 bits of the clock, which makes each URL differ so it is not
                        // served from a cache.
                        int cacheBuster = (int) GameActivity.currentTimeMillis() & 0x7FFFFFFF;
                        NumberFormat.appendInt(urlBuffer.append("&utmn="), cacheBuster);
                        urlBuffer.append("&utmp=").append(AuthDialogListener.urlEncode(title));
                        String url = urlBuffer.toString();
                        if (userAgentLabel == null) {
                            String userAgent = GameActivity.getUserAgent();
                            // Keeps the user agent from its first space onward and replaces the
                            // first token. For example, "X/1 (Linux)" becomes appName/appVersion plus
                            // " (Linux)".
                            int firstSpace = userAgent.indexOf(32);
                            if (firstSpace != -1) {
                                TextBuilder builder = new TextBuilder();
                                builder.append(App.appName).append("/").append(App.appVersion);
                                builder.append(userAgent, firstSpace, userAgent.length());
                                userAgent = builder.toString();
                            }
                            userAgentLabel = userAgent;
                        }
                        // Cleared in onEvent; until then every trackPage call is ignored.
                        sending = true;
                        HttpRequest request = HttpRequest.buildGetRequest(url, null, 0);
                        request.setLabel(userAgentLabel);
                        HttpTransaction transaction = GameActivity.openConnection(request, new TransactionListener());
                        transaction.setListener(instance);
                        transaction.execute();
                    }
                }
            }
        }
    }
    
    private int buildUrlPrefix(TextBuilder buffer) {
        // Returns the buffer length, which becomes prefixLength. The cookie looks like
        // "__utma=1.visitor.first.previous.current.sessions;", e.g. visitor 5, times 100, 100, 200
        // and 2 sessions give "__utma=1.5.100.100.200.2;".
        String utmz = campaignValue;
        TextBuilder cookies = new TextBuilder();
        cookies.append("__utma=");
        cookies.appendChar('1').appendChar('.');
        NumberFormat.appendLong(cookies, visitorId);
        cookies.appendChar('.');
        NumberFormat.appendLong(cookies, firstVisit);
        cookies.appendChar('.');
        NumberFormat.appendLong(cookies, previousVisit);
        cookies.appendChar('.');
        NumberFormat.appendLong(cookies, currentVisit);
        cookies.appendChar('.');
        NumberFormat.appendInt(cookies, sessionCount);
        cookies.appendChar(';');
        // The campaign cookie is added only when a campaign value exists.
        if (utmz != null) {
            cookies.append("+__utmz=");
            cookies.appendChar('1').appendChar('.');
            NumberFormat.appendLong(cookies, campaignStart);
            cookies.appendChar('.');
            NumberFormat.appendInt(cookies, campaignSessions);
            cookies.appendChar('.');
            NumberFormat.appendInt(cookies, campaignCount);
            cookies.appendChar('.');
            cookies.append(utmz).appendChar(';');
        }
        String cookieText = cookies.toString();
        int width = GameActivity.getScreenWidth();
        int height = GameActivity.getScreenHeight();
        buffer.clear();
        // The endpoint can be overridden by the "analytics" property.
        buffer.append(GameActivity.getProperty("analytics", "http://www.google-analytics.com/__utm.gif"));
        buffer.append("?utmwv=4.8.1ma");
        buffer.append("&utmcs=UTF-8");
        TextBuilder resolution = buffer.append("&utmsr=");
        NumberFormat.appendInt(resolution, width);
        // Screen size as width x height, e.g. "800x480".
        NumberFormat.appendInt(resolution.appendChar('x'), height);
        buffer.append("&utmul=").append(App.getLanguage());
        buffer.append("&utmac=").append(accountId);
        // The host parameter is left out when the tracker was built with a null or empty host
        // name.
        if (hostName != null) {
            buffer.append("&utmhn=").append(hostName);
        }
        // The cookie text is URL-encoded so its ';', '|', '=' and '+' stay inside a single query
        // parameter.
        buffer.append("&utmcc=").append(AuthDialogListener.urlEncode(cookieText));
        return buffer.length();
    }
    
    @Override
    public final void onEvent(int event, Object source, Object data) {
        // Any event on the transaction ends the in-flight state. The response is read and not
        // used, and clearing sending lets the next trackPage send.
        HttpTransaction transaction = (HttpTransaction) source;
        transaction.getResponse();
        sending = false;
    }
    
    private static int hashString(String value) {
        if (hasher == null) {
            hasher = new Crc32();
        }
        // The result is the CRC-32 of the value's UTF-8 bytes.
        byte[] utf8Bytes = AuthDialogListener.toUtf8Bytes(value);
        return Crc32.crc32(utf8Bytes, 0, utf8Bytes.length);
    }
}
