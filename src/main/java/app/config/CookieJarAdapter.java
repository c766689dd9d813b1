/*
 * Bridges a java.net CookieHandler to OkHttp's CookieJar, so OkHttp calls read and store cookies
 * through the platform handler. On load, it asks the handler for request headers for the URL and
 * splits every Cookie or Cookie2 header into OkHttp Cookie objects via parseCookies. On save, it
 * turns OkHttp cookies back into Set-Cookie strings for the handler. The handler passed at
 * construction is the only state.
 */
package app.config;

import java.io.IOException;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class CookieJarAdapter implements CookieJar {
    private final CookieHandler cookieHandler;

    public CookieJarAdapter(CookieHandler cookieHandler) {
        this.cookieHandler = cookieHandler;
    }

    // A request "Cookie" header is "name=value; name2=value2"; RFC 2965 attributes ($Version, $Path)
    // are not cookies. Each cookie is scoped to the request's host.
    private List<Cookie> parseCookies(HttpUrl httpUrl, String rawCookieLines) {
        List<Cookie> result = new ArrayList<Cookie>();
        for (String pair : rawCookieLines.split(";")) {
            String trimmed = pair.trim();
            int equals = trimmed.indexOf('=');
            String name = (equals < 0 ? trimmed : trimmed.substring(0, equals)).trim();
            if (name.isEmpty() || name.startsWith("$")) {
                continue;
            }
            String value = equals < 0 ? "" : trimmed.substring(equals + 1).trim();
            // Strips one pair of surrounding double quotes, e.g. "abc" in quotes becomes abc; a
            // lone quote character has length 1 and is kept.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // A request header carries no path, expiry or secure flag, so each built cookie has
            // only a name, a value and the request host, and the Builder defaults fill the rest.
            result.add(new Cookie.Builder().name(name).value(value).domain(httpUrl.host()).build());
        }
        return result;
    }

    public List<Cookie> loadForRequest(HttpUrl url) {
        // An empty map is passed as the request headers, so the handler has only the URI to choose
        // cookies by.
        Map<String, List<String>> headers = Collections.emptyMap();

        Map<String, List<String>> cookieHeaders;
        try {
            cookieHeaders = cookieHandler.get(url.uri(), headers);
        } catch (IOException e) {

            // A handler failure gives the request no cookies instead of failing it.
            return Collections.emptyList();
        }

        // Stays null until a matching header is seen, so a request with no cookies returns the
        // shared empty list without allocating.
        List<Cookie> cookies = null;
        for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
            String key = entry.getKey();
            if (("Cookie".equalsIgnoreCase(key) || "Cookie2".equalsIgnoreCase(key))
                    && !entry.getValue().isEmpty()) {
                for (String header : entry.getValue()) {
                    if (cookies == null) {
                        cookies = new ArrayList<>();
                    }
                    cookies.addAll(parseCookies(url, header));
                }
            }
        }

        return cookies != null ? Collections.unmodifiableList(cookies) : Collections.<Cookie>emptyList();
    }

    public void saveFromResponse(HttpUrl url, List<Cookie> cookie) {
        if (cookieHandler != null) {
            List<String> cookieStrings = new ArrayList<>();
            for (Cookie c : cookie) {
                // Cookie.toString() renders the Set-Cookie form with its attributes, which the
                // handler then parses as a response header.
                cookieStrings.add(c.toString());
            }
            Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", cookieStrings);
            try {
                cookieHandler.put(url.uri(), headers);
            } catch (IOException ignored) {
                // Ignore.
            }
        }
    }
}
