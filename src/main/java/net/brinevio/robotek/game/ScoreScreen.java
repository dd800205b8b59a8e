/*
 * Leaderboard screen that, when shown with network, logs in, submits the player's score or fetches
 * a leaderboard page through the shared SocialClient. SocialClient events move this along: events
 * 2 and 4 re-run submitOrFetch, events 1, 3 and 5 show a failure message, and event 6 delivers the
 * entries. Opening the profile screen records the user name first, so the next show can rename the
 * highlighted entries instead of fetching again. The listener added in show is removed in hide.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

public final class ScoreScreen extends ScoreListScreen {
    public static ScoreScreen instance = new ScoreScreen();
    /**
     * User name taken when the profile screen is opened; null otherwise.
     */
    private String pendingUserName;
    
    @Override
    public final void show() {
        super.show();
        // Offline, only an error is shown and no listener is registered.
        if (!GameActivity.isNetworkAvailable()) {
            String text = localize("Connection Failed");
            showMessage(text, false);
        } else {
            SocialClient.instance.addListener(this);
            // A non-null pendingUserName means the profile screen was opened from here (command 2). On
            // return, the user name is compared to detect a rename.
            String userName = pendingUserName;
            if (userName != null) {
                userName = SocialClient.instance.getUserName();
                String existing = pendingUserName;
                if (!GameActivity.objectsEqual(userName, existing)) {
                    RankEntry[] entries = listConfig.entries;
                    for (int count = entries.length, i = 0; i < count; ++i) {
                        RankEntry entry = entries[i];
                        // Each highlighted entry gets the new name, and the list is reloaded after
                        // each change.
                        if (entry.highlighted) {
                            entry.playerName = userName;
                            loadEntries(entries);
                        }
                    }
                }
                // Cleared so that the next show fetches data again.
                pendingUserName = null;
            } else {
                submitOrFetch();
            }
        }
    }
    
    @Override
    public final void hide() {
        SocialClient.instance.removeListener(this);
        super.hide();
    }
    
    private void submitOrFetch() {
        SocialClient client = SocialClient.instance;
        // Login comes first; a score is submitted only when app flag 2 is set and the selected
        // category has one, and otherwise the leaderboard page is requested.
        if (!client.isLoggedIn()) {
            String text = localize("Connecting...");
            showMessage(text, true);
            client.login();
        } else if (GameApp.hasFlag(2) && SocialClient.hasScore(selectedCategory)) {
            String text = localize("Sending Score...");
            showMessage(text, true);
            client.submitScore(selectedCategory);
        } else {
            String text = localize("Retrieving Data...");
            showMessage(text, true);
            client.requestLeaderboard(selectedCategory, selectedScope, pageSize);
        }
    }
    
    @Override
    public final void onEvent(int event, Object source, Object data) {
        // The base screen gets the event first; events it handles stop here.
        boolean handled = super.handleEvent(event, source, data);
        if (!handled) {
            if (source == SocialClient.instance) {
                switch (event) {
                    case 1:
                    case 3:
                    case 5: {
                        String text = localize("Connection Failed");
                        showMessage(text, false);
                        break;
                    }
                    case 6: {
                        closeMessage();
                        // For event 6 the data is the array of entries.
                        RankEntry[] entries = (RankEntry[]) data;
                        loadEntries(entries);
                        break;
                    }
                    case 2:
                    case 4: {
                        submitOrFetch();
                        break;
                    }
                }
            } else if (source instanceof Component) {
                switch (((Component) source).getCommand()) {
                    case 2: {
                        ScreenUtil.playClick();
                        SocialClient client = SocialClient.instance;
                        String userName = client.getUserName();
                        // Recorded before the profile screen is pushed; show compares it on
                        // return.
                        pendingUserName = userName;
                        ProfileScreen profile = ProfileScreen.instance;
                        GameApp.instance.pushScreen(profile);
                        break;
                    }
                    case 1: {
                        goBack();
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    protected final void setSelectedCategory(int category) {
        // Re-selecting the current category does nothing: no click, no refetch and no redraw.
        if (selectedCategory != category) {
            selectedCategory = category;
            ScreenUtil.playClick();
            submitOrFetch();
            GameActivity.requestRedraw();
        }
    }
    
    @Override
    protected final void setSelectedScope(int scope) {
        // Same rule as for the category: only a change triggers a refetch.
        if (selectedScope != scope) {
            selectedScope = scope;
            ScreenUtil.playClick();
            submitOrFetch();
            GameActivity.requestRedraw();
        }
    }
    
    @Override
    protected final void addOverlay(Container parent) {
        Component backButton = addBackButton(parent);
        backButton.setCommand(1);
        backButton.setListener(this);
        String text = localize("Profile");
        Component linkButton = addHighlightButton(parent, text, null, -1);
        linkButton.setCommand(2);
        linkButton.setListener(this);
    }
}
