/*
 * Rejects outbound URIs whose host resolves to a configured blacklisted IP or subnet. Validation
 * is skipped when a proxy is set. Otherwise the host is extracted and passes if it fully matches a
 * whitelist pattern; if not, it is resolved and each address is compared with the blacklist.
 * Parsed blacklist entries live in a static cache, and bad URIs or unresolvable hosts end as
 * CodedIOException.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class IPBlacklistVerifier {

    /**
     * Check if the host of the URL is blacklisted
     *
     * @throws CodedIOException if the URL is blacklisted or invalid
     */
    public static void validateUriNotBlacklisted(String uri, boolean useGlobalProxy) throws CodedIOException {
        ProxySettings proxySettings = new ProxySettings();
        if(useGlobalProxy) proxySettings = ApplicationConfigurator.getProxySettings();
        IPBlacklistVerifier.validateUriNotBlacklisted(uri, proxySettings);
    }

    public static void validateUriNotBlacklisted(String uri, ProxySettings proxySettings) throws CodedIOException {
        if(proxySettings.hasProxy()) {
            logger.info("URI validation against IP blacklist is disabled (a proxy is used");
            return;
        }
        try {
            URI javaUri = new URI(uri);
            String host = javaUri.getHost();
            // A host that is no valid server name, such as one with an underscore, leaves getHost
            // null. It is then read from the authority the way the HTTP client reads it.
            if (host == null) {
                HttpHost clientHost = URIUtils.extractHost(javaUri);
                host = clientHost == null ? null : clientHost.getHostName();
            }
            // A blank host, as in a URI with no authority, passes without any check.
            if(StringUtils.isNotBlank(host)) {
                // Each comma-separated pattern must match the whole host, and a match returns
                // before any DNS lookup; with the default, "x.elb.amazonaws.com" passes.
                String hostnameWhitelist = ApplicationConfigurator.getParams().getParam("dku.http.hostname.whitelist", ".*\\.elb\\.amazonaws.com");
                for(String hostnamePattern : hostnameWhitelist.split(",")) {
                    if(Pattern.matches(hostnamePattern, host)) {
                        return;
                    }
                }
                List<InetAddress> addresses = Lists.newArrayList(InetAddress.getAllByName(host));
                // The default is empty, so nothing is blocked unless the setting is given; blank
                // entries are skipped and invalid ones dropped.
                String blacklist = ApplicationConfigurator.getParams().getParam("dku.http.IP.blacklist", "");
                List<BlacklistedIP> blacklistedIps = Lists.newArrayList();
                for(String rawIp : blacklist.split(",")) {
                    if(StringUtils.isNotBlank(rawIp)) {
                        BlacklistedIP blacklisted = getBlacklisted(rawIp.trim());
                        if(blacklisted != null) blacklistedIps.add(blacklisted);
                    }
                }
                for(InetAddress address : addresses) {
                    boolean blacklisted = false;
                    for(BlacklistedIP blacklistedIp : blacklistedIps) {
                        // Only addresses of the same class are compared, so IPv4 entries never
                        // match IPv6 addresses.
                        if(!address.getClass().equals(blacklistedIp.ip.getClass())) {
                            continue;
                        }
                        if(blacklistedIp.maskLength < 0) {
                            blacklisted |= address.equals(blacklistedIp.ip);
                        } else {
                            byte[] addressBytes = maskAddress(address, blacklistedIp.maskLength);
                            blacklisted |= Arrays.equals(addressBytes, blacklistedIp.bytes);
                        }
                    }
                    if(blacklisted) {
                        throw new CodedIOException(SecurityCodes.ERR_SECURITY_ILLEGAL_URL, "Host of '" + uri + "' resolves to " + Joiner.on(", ").join(addresses) + " and is blacklisted");
                    }
                }
            }
        } catch (UnknownHostException e) {
            // An unresolvable host is refused rather than let through.
            throw new CodedIOException(SecurityCodes.ERR_SECURITY_ILLEGAL_URL, "URI hostname is invalid", e);
        } catch (URISyntaxException e) {
            throw new CodedIOException(SecurityCodes.ERR_SECURITY_ILLEGAL_URL, "URI is invalid", e);
        }
    }

    /**
     * Keyed by the trimmed entry, it holds null for entries that failed to parse, so those are not
     * parsed or logged again.
     */
    private static Map<String, BlacklistedIP> blacklistCache = Maps.newHashMap();

    private static synchronized BlacklistedIP getBlacklisted(String rawIp) {
        if(blacklistCache.containsKey(rawIp)) {
            return blacklistCache.get(rawIp);
        }
        try {
            final int slashPos = rawIp.lastIndexOf('/');
            final String cleanIp;
            final int maskLength;
            if(slashPos >= 0) {
                maskLength = Integer.parseInt(rawIp.substring(slashPos + 1));
                cleanIp = rawIp.substring(0, slashPos);
            } else {
                maskLength = -1;
                cleanIp = rawIp;
            }
            BlacklistedIP blacklisted = new BlacklistedIP(InetAddress.getByName(cleanIp), maskLength);
            blacklistCache.put(rawIp, blacklisted);
            return blacklisted;

        } catch(Exception e) {
            logger.warn("Invalid IP in blacklist : " + rawIp, e);
            blacklistCache.put(rawIp, null);
            return null;
        }
    }

    private static byte[] maskAddress(InetAddress ip, int maskLength) {
        byte[] addr = ip.getAddress();
        if(maskLength < 0) {
            return addr;
        }
        // Keeps the prefix bytes, rounded up, and clears the unused low bits of the last byte. For
        // example, length 20 gives 3 bytes with the third ANDed with 0xF0. Length 0 gives an empty
        // array, which matches any address of the same class.
        final int remainderBits = maskLength % 8;
        final int nBytes = (maskLength + 7) / 8;
        byte[] masked = Arrays.copyOf(addr, nBytes);
        if(remainderBits != 0) {
            int finalMask = 0xFF << (8 - remainderBits);
            byte finalByte = (byte)finalMask;
            masked[masked.length - 1] &= finalByte;
        }
        return masked;
    }

    private static class BlacklistedIP {
        BlacklistedIP(InetAddress ip, int maskLength) {
            this.ip = ip;
            this.maskLength = maskLength;
            this.bytes = maskAddress(ip, maskLength);
        }
        private final InetAddress ip;
        private final int maskLength;
        private final byte[] bytes;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.ipblacklist");
}
