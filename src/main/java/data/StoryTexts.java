/*
 * Holds the game's fixed player-facing texts as lowercase string constants: a help screen listing
 * the key-pad controls, three ending texts named for the Queen's outcome, and a lose message. Each
 * value is built once, when the class is initialised.
 */
package data;

/**
 * Static story texts.
 * Contains fixed strings for help, ending messages, and game-over messages.
 * Thread-safe: all fields are immutable String constants.
 */
public final class StoryTexts {

    /**
     * Only the parenthesised story paragraph goes through toLowerCase, which uses the default
     * locale. The key list after it is concatenated as written, already lowercase, with one
     * binding per line separated by \n.
     */
    public static final String helpText = (
                    "Your objective is to save your fiance who was dragged into the Mirror World." +
                    " You have to get the relevant items to access the mysterious zone. " +
                    "stick to the dialogues for clues and try to accomplish the assigned mission. good luck!\n").toLowerCase() +
                    "\n" +
                    "key pad :\n" +
                    "2/up : move up\n" +
                    "4/left : move left\n" +
                    "6/right : move right\n" +
                    "8/down : move down\n" +
                    "5/fire : action/search/confirm\n" +
                    "* : previous item\n" +
                    "# : next item\n" +
                    "0 : use selected item\n" +
                    "left soft key : main menu\n" +
                    "right soft key : pause menu\n" +
                    "\n" +
                    "the game will be saved automatically once you reach a new map.";

    /**
     * The quotes around \"you\" are escaped, so they appear literally in the lowercased text.
     */
    public static final String queenDefeatedEnding = ("The Queen is defeated and vanished. Nobody will be dragged " +
            "away from the Real World any more. Ken has resumed his memory. you and Ken had a wonderful wedding day. " +
            "the \"you\" in the mirror world is dead but are you are the only \"you\" in this world now? The paradox continues.").toLowerCase();
    public static final String queenDeadEnding = ("The Queen is dead. However, ken's memory has not been resumed. " +
            "His body became transparent and finally vanished! All the prisms are broken and you are trapped in the mirror world." +
            " You regret disturbing the balance between the two worlds. The paradox continues.").toLowerCase();
    public static final String queenWonEnding = ("You failed to defeat the Queen. You are in prisone. Ken and Wendy arranged a gorgeous wedding party." +
            " How about you? You have disturbed the balance of this world. This is the consequence you must face.").toLowerCase();
    /**
     * Unlike helpText, this is a single line with no line breaks, and the double space after the
     * first sentence is kept.
     */
    public static final String loseMessage = "You lose!  Mission failed. The paradox continues.".toLowerCase();
}
