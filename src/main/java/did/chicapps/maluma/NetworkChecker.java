/*
 * Answers from the JVM's list of network interfaces alone, without any Android connectivity
 * service.
 */
package did.chicapps.maluma;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {

  /**
   * True while a network interface other than loopback is up.
   */
  public static boolean isConnected() {
    try {
      final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces can return null when the machine has no interfaces.
      while (interfaces != null && interfaces.hasMoreElements()) {
        final NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
      }
    } catch (SocketException e) {}
    return false;
  }
}
