/*
 * Maps a domain name to an IP address string through one convert method.
 */
package com.lanlazo.paprika.transfer;

public interface DomainToIpConverter {
    /**
     * @param domain
     * @return IP-Address
     */
    public String convert(String domain);
}
