/*
 * Interface whose implementations supply a boolean result for an integer descriptor and map a host
 * string to a string.
 */
package mobile;

public interface SocketPolicy {
    boolean protect(int fd);
    String resolve(String host);
}
