/*
 * Stand-in of libbox, the proxy core library, which no registry serves: a list of strings handed across the library boundary.
 */
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    int len();
    String next();
}
