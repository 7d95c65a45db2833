/*
 * Reorders the system resolver's addresses for OkHttp so that IPv4 and IPv6 alternate, starting
 * with IPv4. Addresses are first split by family, keeping their order within each family. They are
 * then merged by position: even slots take IPv4 and odd slots take IPv6 while both families still
 * have addresses left.
 */
package org.cocos2dx.lib;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import okhttp3.Dns;

public class DnsSelector implements Dns
{
    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException
    {
        List<InetAddress> res = Dns.SYSTEM.lookup(host);

        Deque<InetAddress> inet6Address = new ArrayDeque<>();
        Deque<InetAddress> inet4Address = new ArrayDeque<>();

        List<InetAddress> result = new ArrayList<>();

        for (InetAddress address : res)
        {
            if (address instanceof Inet4Address)
            {
                inet4Address.add(address);
            }
            else
            {
                // Any address that is not an Inet4Address is treated as IPv6 here.
                inet6Address.add(address);
            }
        }

        // Example: [v6a, v6b, v4a] gives [v4a, v6a, v6b]; slot 2 wants IPv4 but none is left, so
        // it takes v6b. The loop runs once per input address, so each address appears exactly
        // once, and an empty lookup yields an empty list.
        for (int i = 0; i < res.size() ; i++)
        {
            if (i % 2 == 0)
            {
                if (inet4Address.size() != 0)
                    result.add(inet4Address.pop());
                else
                    result.add(inet6Address.pop());
            }
            else
            {
                if (inet6Address.size() != 0)
                    result.add(inet6Address.pop());
                else
                    result.add(inet4Address.pop());
            }
        }

        return result;
    }
}
