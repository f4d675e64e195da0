/*
 * Declares a device's name, OS version, public key and message signing.
 */
package mobile;

public interface DeviceIdentity {
  String name();

  String osVersion();

  byte[] publicKey();

  byte[] sign(byte[] message);
}
