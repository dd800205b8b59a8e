/*
 * Builds the options screen, with two volume rows, a campaign reset row and an overlay holding
 * back and profile buttons, and sends every widget and dialog action through onAction. addContent
 * reads the music and sound settings and starts each bar at the setting divided by ten. onAction
 * writes a bar's action value back multiplied by ten, so a stored 70 shows as bar value 7, and
 * moving that bar to 7 stores 70 again. The reset row opens a confirmation dialog whose answers
 * come back to the same onAction, told apart by comparing the source with choiceMenu.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.GameActivity;
import mojo.Resource;
import mojo.Sprite;

public final class OptionsScreen extends BaseScreen {
    // ---------------------------------------------------------------
    // Static (Shared) data
    // ---------------------------------------------------------------

    /** Singleton instance. */
    static OptionsScreen instance = new OptionsScreen();

    /**
     * Confirmation dialog for the campaign reset, built once in initScreen from text table
     * resource 505 and shown again for every reset request.
     */
    private ConfirmDialog choiceMenu;
    /**
     * Kept so onAction can set the bars to full or empty when their plus or minus buttons fire.
     */
    private ProgressWidget musicBar;
    private ProgressWidget soundBar;

    @Override
    protected final void initScreen() {
        TextTable table = (TextTable) Resource.get(505);
        choiceMenu = new ConfirmDialog(3, table.texts);
        // The dialog reports back to this screen, so its answers reach onAction with source equal
        // to choiceMenu.
        choiceMenu.setListener(this);
        super.initScreen();
    }

    @Override
    protected final void addContent(final Container parent) {
        placeAt(parent, 16, 0, 0);
        parent.add(new Margin(12, 2));
        {
            // Settings 0 and 1 hold music and sound volume in steps of ten, and dividing by ten
            // gives the bar value, so 50 becomes 5.
            final int musicVolume = GameActivity.getSetting(0);
            final int soundVolume = GameActivity.getSetting(1);

            final Font font = Font.get(5);
            final Sprite barOn = ImageBank.get(65);
            final Sprite barOff = ImageBank.get(64);
            ImageBank.get(61);
            ImageBank.get(60);
            final Sprite resetImage = ImageBank.get(46);

            final Margin margin = new Margin(0, 2);
            final Alignment align = new Alignment();
            align.top = 8;
            align.bottom = 8;
            align.weight = 5;

            final Alignment tAlign = new Alignment();
            tAlign.top = 0;
            tAlign.bottom = 0;

            final BoxLayout line = new BoxLayout(16, 1);

            final Alignment bAlign = new Alignment();
            bAlign.top = 8;
            bAlign.bottom = 8;
            bAlign.weight = 5;

            final Alignment textAlign = new Alignment();
            textAlign.weight = 2;

            final Alignment iconAlign = new Alignment();
            iconAlign.weight = 1;

            {
                // Music row: onAction maps bar id 4 to setting 0, plus button 7 fills the bar and
                // minus button 8 empties it.
                Container group1 = addGroup(parent, margin, align);
                addText(group1, tAlign, localize("MUSIC"), font, -4945);
                musicBar = buildProgress(group1, 4, 16, musicVolume / 10, barOff, barOn, 7, 8);
            }

            {
                // Sound row: onAction maps bar id 3 to setting 1, with plus button 5 and minus
                // button 6.
                Container group1 = addGroup(parent, margin, align);
                addText(group1, tAlign, localize("SOUNDS"), font, -4945);
                soundBar = buildProgress(group1, 3, 16, soundVolume / 10, barOff, barOn, 5, 6);
            }

            {
                Container group1 = addGroup(parent, line, bAlign);

                addText(
                        group1,
                        textAlign,
                        localize("RESET CAMPAIGN"),
                        font,
                        -4945);
                // onAction matches id 11 to open the reset confirmation.
                addSprite(group1, iconAlign, 11, true, resetImage, resetImage);
            }
        }
    }

    /**
     * Adds one row holding the id2 button, the bar and the id1 button, in that order, to parent.
     * It returns the bar so onAction can set its value later. The height argument is passed to
     * setHeight.
     */
    private ProgressWidget buildProgress(
            final Container parent,
            final int barId,
            final int height,
            final int initialValue,
            final Sprite inactiveBar,
            final Sprite activeBar,
            final int id1,
            final int id2) {
        final Sprite iconPlus = ImageBank.get(67);
        final Sprite iconMinus = ImageBank.get(66);
        final ProgressWidget bar = new ProgressWidget();
        bar.setId(barId);
        bar.setHeight(height);
        bar.setSpacing(10);
        bar.setValue(initialValue);
        bar.setImages(inactiveBar, activeBar);
        bar.setListener(this);
        {
            final Container group1;
            group1 = new Container();
            group1.add(new Margin(16, 1));

            {
                final ImageWidget iw = new ImageWidget();
                iw.setId(id2);
                iw.setImage(iconMinus);
                iw.setSelectable(true);
                iw.setListener(this);
                group1.add(iw);
            }

            // The bar is added between the minus and plus icons, so the row's children run minus,
            // bar, plus.
            group1.add(bar);

            {
                final ImageWidget add = new ImageWidget();
                add.setId(id1);
                add.setImage(iconPlus);
                add.setSelectable(true);
                add.setListener(this);
                group1.add(add);
            }

            parent.add(group1);
        }
        return bar;
    }

    @Override
    protected final void addOverlay(final Container parent) {
        {
            final Component component = addBackButton(parent);
            // With id 1, onAction refreshes the main menu's sound button before it closes this
            // screen.
            component.setId(1);
            component.setListener(this);
        }

        {
            final Component component = addHighlightButton(parent, localize("Profile"), null, -1);
            component.setId(2);
            component.setListener(this);
        }
    }

    @Override
    public final void onAction(final int actionId, final Object source, final Object component) {
        // Checked first because the dialog's answers arrive as action ids 0 and 1 and must not go
        // through the id switch below.
        if (source == choiceMenu) {
            switch (actionId) {
                case 0: {
                    // Answer 0 only pushes this screen again, leaving progress untouched.
                    GameApp.instance.pushScreen(this);
                    break;
                }
                case 1: {
                    // Answer 1 resets the level progress, sets flag 4 and moves to the main menu.
                    LevelScene.instance.resetProgress();
                    GameApp.setFlag(4, true);
                    GameApp.instance.pushScreen(MainMenuScreen2.instance);
                    break;
                }
            }
        } else {
            switch (((Component) source).getId()) {
                case 1: {
                    MainMenuScreen2.instance.refreshSoundButton();
                    closeScreen();
                    break;
                }
                case 4: {
                    // Bars report their new value as actionId, and multiplying by ten stores it in
                    // the same steps that addContent divides out, so 8 becomes 80.
                    GameActivity.setSetting(0, actionId * 10);
                    break;
                }
                case 3: {
                    GameActivity.setSetting(1, actionId * 10);
                    break;
                }
                case 11: {
                    ScreenUtil.playClick();
                    GameApp.instance.showPopup(choiceMenu);
                    break;
                }
                case 2: {
                    ScreenUtil.playClick();
                    GameApp.instance.showPopup(ProfileScreen.instance);
                    break;
                }
                case 9: {
                    // For ids 9 and 10 the action id works as an on/off value, and any nonzero id
                    // sets the flag.
                    GameApp.setFlag(1, actionId != 0);
                    ScreenUtil.playClick();
                    break;
                }
                case 10: {
                    GameApp.setFlag(2, actionId != 0);
                    ScreenUtil.playClick();
                    break;
                }
                case 5: {
                    // The plus and minus buttons jump straight to full (10) or empty (0).
                    soundBar.setValue(10);
                    break;
                }
                case 6: {
                    soundBar.setValue(0);
                    break;
                }
                case 7: {
                    musicBar.setValue(10);
                    break;
                }
                case 8: {
                    musicBar.setValue(0);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
