/*
 * Owns the one GameData shared by every screen and switches between 15 screen slots, building
 * MenuScreen or MapScreen handlers on demand in setScreen. The game state held in GameData decides
 * whether a slot is rebuilt or reused.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas with lazy screen initialization.
 */
public final class MainCanvas extends GameCanvas {

    private static GameData gameData;

    public MainCanvas(MIDlet midlet, byte initialScreen, short width, 
                      short height) {
        super(midlet, width, height);
        gameData = new GameData();
        // Slots are indexed by screen id; id 14 holds the map screen and the other ids hold menu
        // screens.
        this.screens = new Screen[15];
        setScreen(initialScreen);
    }

    /**
     * Switches to the given screen, creating a fresh handler for it
     * depending on the current game state.
     */
    public final synchronized void setScreen(byte screenId) {
        if (this.screens[this.screenId] != null) {
            this.screens[this.screenId].stop();
        }
        // State 2 keeps the outgoing slot and reuses an existing map screen for id 14, though menu
        // ids still get a fresh MenuScreen. State 3 builds nothing and re-enters whatever the
        // target slot already holds. Any other state replaces both slots. enter runs on every
        // switch, reused handler or not.
        if (gameData.getState() != 2) {
            this.screens[this.screenId] = null;
        }
        this.screenId = screenId;
        if (gameData.getState() != 3) {
            switch (screenId) {
                case 14:
                    // game world
                    if (gameData.getState() != 2) {
                        this.screens[14] = new MapScreen(this, gameData);
                    }
                    break;
                default:
                    this.screens[screenId] = new MenuScreen(this, gameData);
                    break;
            }
        }
        this.screens[screenId].enter();
    }
}
