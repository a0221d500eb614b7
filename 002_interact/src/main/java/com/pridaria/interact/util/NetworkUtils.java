package com.pridaria.interact.util;

import com.pridaria.interact.logging.InteractLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Utility class which provides a helper method that picks a random non-loopback IPv4 address of this host.
 *
 */


public class NetworkUtils
{

    public static InetAddress getHostName(InteractLogger _logger) throws SocketException {

        List<Inet4Address> availableInterfaces = new ArrayList<>();
        Enumeration<NetworkInterface> enumInterfaces = NetworkInterface.getNetworkInterfaces();
        while (enumInterfaces.hasMoreElements()) {
            NetworkInterface network = enumInterfaces.nextElement();
            
            Enumeration<InetAddress> enumAddresses = network.getInetAddresses();
            while (enumAddresses.hasMoreElements()) {
                InetAddress address = enumAddresses.nextElement();
                if (address instanceof Inet4Address && !"127.0.0.1".equals(address.getHostAddress())) {
                    availableInterfaces.add((Inet4Address)address);
                }
            }
        }
        
        if (availableInterfaces.size() == 0) {
            return null;
        }

        // Shuffling before taking the first entry means that on a host with several addresses,
        // repeated calls can select different ones.
        Collections.shuffle(availableInterfaces);

        Inet4Address selectedInterface = availableInterfaces.get(0);
        if (_logger != null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Available interfaces: " + availableInterfaces);
            }
            // getHostName may perform a reverse name lookup for the chosen address before the
            // message is logged.
            _logger.info("Selected: " + selectedInterface.getHostName() + " (" + selectedInterface.getHostAddress() + ")");
        }
        
        return selectedInterface;
    }

}
