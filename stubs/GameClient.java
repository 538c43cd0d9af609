/*
 * Stand-in for the game client that Lovestrap installs and launches (the real client is not rebuilt).
 * StubServer compiles it into the world client jar; it prints one line naming the jar it runs from, and exits.
 */
import java.io.File;

public class GameClient {
    public static void main(String[] args) throws Exception {
        File jar = new File(GameClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.out.println("Game client stand-in started from " + jar);
    }
}
