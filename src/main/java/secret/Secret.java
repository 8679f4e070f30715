/*
 * Entry point that starts the updater by building its frame, which performs the whole update.
 */
package secret;

import java.io.IOException;

public class Secret {

    public static void main(String[] args) throws IOException {
        new noned().setVisible(true);

    }
}
