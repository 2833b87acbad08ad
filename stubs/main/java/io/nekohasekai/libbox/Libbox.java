/*
 * Stand-in of libbox, the proxy core library, which no registry serves: its entry points. setup
 * makes the directories the core is given; newCommandServer makes the core for one app (this stand-in never calls
 * back into the handler).
 */
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;

public final class Libbox {
    private Libbox() { }

    public static void setup(SetupOptions options) throws IOException {
        for (String path : new String[]{options.basePath, options.workingPath, options.tempPath}) {
            if (path.isEmpty() || !new File(path).isDirectory() && !new File(path).mkdirs()) throw new IOException("Bad path: " + path);
        }
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(platform);
    }
}
