/**
 * One screen of the game: the canvas hands it the ticks, the keys and the drawing.
 */
public interface Screen {

    void enter();

    void stop();

    void update();

    void paint(Renderer g);

    void onKeyPressed(int key);

    void onKeyReleased(int key);

    void stopMusic();

    void startStateMusic();
}
