import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the game's resources from the MIDlet suite jar.
 */
public final class ResourceLoader {

    public static DataInputStream openStream(String name) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }
}
