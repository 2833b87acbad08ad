/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the directories and logging the core is set up with.
 */
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath = "", workingPath = "", tempPath = "";
    int logMaxLines;
    boolean debug;

    public void setBasePath(String path) { basePath = path; }

    public void setWorkingPath(String path) { workingPath = path; }

    public void setTempPath(String path) { tempPath = path; }

    public void setLogMaxLines(int lines) { logMaxLines = lines; }

    public void setDebug(boolean debug) { this.debug = debug; }
}
