/*
 * Decides how to answer one DNS query packet under a JSON parental-control configuration, and
 * either returns the reply packet or returns null for input it cannot parse. filterQuery parses
 * the single question and then checks a fixed sequence: pause and forwarding exceptions, the allow
 * list, lock and schedules, closed mode, block lists, local-network names, services, categories,
 * bypass and image blocks, and safe-search rewrites. After those checks it tries DoH, and if DoH
 * fails it filters locally before forwarding upstream. Blocked names receive replies built by
 * buildErrorResponse. Safe-search hosts receive a single forged address record from forgeAnswer.
 * The static tables are defaults, and the `rules` object extends or overrides them through keys
 * read below.
 */
package app.support;

import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DnsFilter {

    /**
     * Shared receiver for the FunctionReference that filterQuery builds around forwardCleanUpstream.
     * This class declares no instance fields, so this object carries no state of its own.
     */
    public static final DnsFilter instance = new DnsFilter();

    /**
     * Default addresses for forged safe-search answers: 4 bytes for A records and 16 bytes for
     * AAAA records, which forgeAnswer checks by length. A matching key in rules.safeSearchIPs can
     * replace each default. These arrays are returned and copied into responses as they are, so no
     * caller may write into them.
     */
    public static final byte[] googleSafeIpv4 = {(byte) 216, (byte) 239, 38, 120};
    public static final byte[] googleSafeIpv6 = {32, 1, 72, 96, 72, 2, 0, 50, 0, 0, 0, 0, 0, 0, 0, 120};
    /**
     * The youtubeModerate pair serves every youtubeMode other than "off" and "strict". Strict mode
     * falls back to the googleSafe pair instead.
     */
    public static final byte[] youtubeModerateIpv4 = {(byte) 216, (byte) 239, 38, 119};
    public static final byte[] youtubeModerateIpv6 = {32, 1, 72, 96, 72, 2, 0, 50, 0, 0, 0, 0, 0, 0, 0, 119};
    public static final byte[] bingSafeIpv4 = {(byte) 204, 79, (byte) 197, (byte) 220};
    public static final byte[] bingSafeIpv6 = {38, 32, 1, (byte) 236, 12, 17, 0, 0, 0, 0, 0, 0, 0, 0, 2, 32};
    public static final byte[] ddgSafeIpv4 = {52, (byte) 142, 124, (byte) 215};
    /**
     * These engines have only an IPv4 default, so safeSearchResponse passes null for IPv6. AAAA
     * queries for them therefore get an empty answer.
     */
    public static final byte[] braveSafeIpv4 = {3, 33, (byte) 205, 124};
    public static final byte[] yandexSafeIpv4 = {(byte) 213, (byte) 180, (byte) 193, 56};
    public static final byte[] pixabaySafeIpv4 = {104, 18, 40, 96};

    /**
     * Hosts matched here, together with their subdomains, skip every filter and go upstream
     * unfiltered. This check runs ahead of the allow list and schedules.
     */
    public static final Set<String> forwardDomains = AppUtils.setOf("first-product.example", "second-product.example", "help-site.example");
    /**
     * Hosts here go to DoH first and are forwarded unfiltered only when the DoH reply is missing
     * or shorter than a header. Like forwardDomains, they escape every block.
     */
    public static final Set<String> dohDomains = Collections.singleton("116111.pl");
    /**
     * Blocked only when protection.blockedCategories contains "shopping".
     * rules.blockedByCategory.shopping adds more hosts, and matching also covers subdomains.
     */
    public static final Set<String> shoppingDomains = AppUtils.setOf(
            "doz.pl", "gemini.pl", "aptekagemini.pl", "apteka-melissa.pl",
            "cefarm24.pl", "wapteka.pl", "zikoapteka.pl", "aptekaolmed.com.pl",
            "superpharm.pl", "apteline.pl", "i-apteka.pl",
            "allecco.pl", "drmax.pl",
            "militaria.pl", "knives.pl", "sharg.pl", "kolba.pl", "combat.pl", "specshop.pl", "nozownia.pl"
    );
    /**
     * Blocked while protection.blockBypass is true, which is its default. rules.bypassDomains adds
     * more hosts. Matching includes subdomains, so each entry covers every name beneath it.
     */
    public static final Set<String> bypassDomains = AppUtils.setOf(
            "dns.google", "dns64.dns.google", "cloudflare-dns.com", "mozilla.cloudflare-dns.com",
            "dns.quad9.net", "dns.adguard-dns.com", "dns.adguard.com", "doh.opendns.com",
            "dns.nextdns.io", "doh.cleanbrowsing.org", "freedns.controld.com", "dns.controld.com",
            "mask.icloud.com", "mask-h2.icloud.com", "mask-api.icloud.com", "translate.goog",
            "rammerhead.org", "holyubofficial.net", "croxyproxy.com", "croxyproxy.rocks",
            "proxysite.com", "proxysite.cloud", "blockaway.net", "blockaway.cc",
            "torproject.org", "hide.me", "whoer.net",
            "nordvpn.com", "protonvpn.com", "expressvpn.com", "surfshark.com",
            "cyberghostvpn.com", "mullvad.net", "windscribe.com", "psiphon.ca",
            "use-application-dns.net", "one.one.one.one", "1dot1dot1dot1.cloudflare-dns.com",
            "dns.google.com", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net",
            "adguard-dns.com", "dns-family.adguard.com", "dns-unfiltered.adguard.com",
            "doh.familyshield.opendns.com", "doh.sandbox.opendns.com", "dns.opendns.com",
            "family-filter-dns.cleanbrowsing.org", "adult-filter-dns.cleanbrowsing.org",
            "security-filter-dns.cleanbrowsing.org", "dns.sb", "dns0.eu", "dns.alidns.com",
            "doh.pub", "dot.pub", "doh.360.cn", "dns.mullvad.net", "dns.yandex.net",
            "dns.switch.ch", "dns.digitale-gesellschaft.ch", "doh.applied-privacy.net",
            "dns.njal.la", "doh.libredns.gr", "doh.ffmuc.net",
            "dns.twnic.tw", "dns.comss.one"
    );

    /**
     * Pairs of an address literal and a prefix length. Single hosts carry 32 for IPv4 or 128 for
     * IPv6, and the few shorter prefixes describe whole ranges.
     */
    public static final List<Pair> publicResolvers = Arrays.asList(
            new Pair("1.1.1.1", 32), new Pair("1.0.0.1", 32),
            new Pair("1.1.1.2", 32), new Pair("1.0.0.2", 32),
            new Pair("1.1.1.3", 32), new Pair("1.0.0.3", 32),
            new Pair("2606:4700:4700::1111", 128), new Pair("2606:4700:4700::1001", 128),
            new Pair("2606:4700:4700::1112", 128), new Pair("2606:4700:4700::1002", 128),
            new Pair("2606:4700:4700::1113", 128), new Pair("2606:4700:4700::1003", 128),
            new Pair("162.159.36.1", 32), new Pair("162.159.46.1", 32),
            new Pair("2606:4700:4700::64", 128), new Pair("2606:4700:4700::6400", 128),
            new Pair("8.8.8.8", 32), new Pair("8.8.4.4", 32),
            new Pair("2001:4860:4860::8888", 128), new Pair("2001:4860:4860::8844", 128),
            new Pair("2001:4860:4860::6464", 128), new Pair("2001:4860:4860::64", 128),
            new Pair("9.9.9.9", 32), new Pair("149.112.112.112", 32),
            new Pair("9.9.9.10", 32), new Pair("149.112.112.10", 32),
            new Pair("9.9.9.11", 32), new Pair("149.112.112.11", 32),
            new Pair("2620:fe::fe", 128), new Pair("2620:fe::9", 128),
            new Pair("2620:fe::10", 128), new Pair("2620:fe::fe:10", 128),
            new Pair("2620:fe::11", 128), new Pair("2620:fe::fe:11", 128),
            new Pair("9.9.9.12", 32), new Pair("149.112.112.12", 32),
            new Pair("2620:fe::12", 128), new Pair("2620:fe::fe:12", 128),
            new Pair("208.67.222.222", 32), new Pair("208.67.220.220", 32),
            new Pair("208.67.222.123", 32), new Pair("208.67.220.123", 32),
            new Pair("2620:119:35::35", 128), new Pair("2620:119:53::53", 128),
            new Pair("2620:119:35::123", 128), new Pair("2620:119:53::123", 128),
            new Pair("94.140.14.14", 32), new Pair("94.140.15.15", 32),
            new Pair("94.140.14.15", 32), new Pair("94.140.15.16", 32),
            new Pair("94.140.14.140", 32), new Pair("94.140.14.141", 32),
            new Pair("2a10:50c0::ad1:ff", 128), new Pair("2a10:50c0::ad2:ff", 128),
            new Pair("2a10:50c0::bad1:ff", 128), new Pair("2a10:50c0::bad2:ff", 128),
            new Pair("2a10:50c0::1:ff", 128), new Pair("2a10:50c0::2:ff", 128),
            new Pair("45.90.28.0", 24), new Pair("45.90.30.0", 24),
            new Pair("2a07:a8c0::", 32), new Pair("2a07:a8c1::", 32),
            new Pair("185.228.168.9", 32), new Pair("185.228.169.9", 32),
            new Pair("185.228.168.10", 32), new Pair("185.228.169.11", 32),
            new Pair("185.228.168.168", 32), new Pair("185.228.169.168", 32),
            new Pair("76.76.2.0", 32), new Pair("76.76.10.0", 32),
            new Pair("2606:1a40::", 128), new Pair("2606:1a40:1::", 128),
            new Pair("76.76.2.1", 32), new Pair("76.76.2.2", 32),
            new Pair("76.76.2.3", 32), new Pair("76.76.2.4", 32),
            new Pair("76.76.2.5", 32), new Pair("76.76.2.11", 32),
            new Pair("76.76.10.1", 32), new Pair("76.76.10.2", 32),
            new Pair("76.76.10.3", 32), new Pair("76.76.10.4", 32),
            new Pair("76.76.10.5", 32), new Pair("76.76.10.11", 32),
            new Pair("2606:1a40::1", 128), new Pair("2606:1a40::2", 128),
            new Pair("2606:1a40::3", 128), new Pair("2606:1a40::4", 128),
            new Pair("2606:1a40::5", 128), new Pair("2606:1a40::11", 128),
            new Pair("194.242.2.2", 32), new Pair("194.242.2.3", 32),
            new Pair("194.242.2.4", 32), new Pair("194.242.2.5", 32),
            new Pair("194.242.2.6", 32), new Pair("194.242.2.9", 32),
            new Pair("2a07:e340::2", 128), new Pair("2a07:e340::3", 128),
            new Pair("2a07:e340::4", 128), new Pair("2a07:e340::5", 128),
            new Pair("2a07:e340::6", 128), new Pair("2a07:e340::9", 128),
            new Pair("185.222.222.222", 32), new Pair("45.11.45.11", 32),
            new Pair("2a09::", 128), new Pair("2a11::", 128),
            new Pair("193.110.81.0", 32), new Pair("185.253.5.0", 32),
            new Pair("193.110.81.1", 32), new Pair("185.253.5.1", 32),
            new Pair("193.110.81.9", 32), new Pair("185.253.5.9", 32),
            new Pair("193.110.81.254", 32), new Pair("185.253.5.254", 32),
            new Pair("2a0f:fc80::", 128), new Pair("2a0f:fc81::", 128),
            new Pair("223.5.5.5", 32), new Pair("223.6.6.6", 32),
            new Pair("2400:3200::1", 128), new Pair("2400:3200:baba::1", 128),
            new Pair("119.29.29.29", 32), new Pair("1.12.12.12", 32),
            new Pair("120.53.53.53", 32), new Pair("2402:4e00::", 128),
            new Pair("77.88.8.8", 32), new Pair("77.88.8.1", 32),
            new Pair("77.88.8.7", 32), new Pair("2a02:6b8::feed:0ff", 128),
            new Pair("2a02:6b8:0:1::feed:0ff", 128)
    );

    /**
     * Thumbnail hosts blocked only when protection.blockImageSearch is true.
     * rules.imageSearchDomains and rules.explicitGalleryDomains extend this set.
     */
    public static final Set<String> imageSearchDomains = AppUtils.setOf(
            "encrypted-tbn0.gstatic.com", "encrypted-tbn1.gstatic.com",
            "encrypted-tbn2.gstatic.com", "encrypted-tbn3.gstatic.com",
            "th.bing.com", "mm.bing.net",
            "external-content.duckduckgo.com",
            "imgs.search.brave.com",
            "avatars.mds.yandex.net", "im0-tub-ru.yandex.net", "im0-tub-com.yandex.net"
    );

    /**
     * Only the services named here are enforced by filterQuery. Any other name in
     * protection.blockedServices has no effect in this class, even when serviceDomains has a list
     * for it.
     */
    public static final Set<String> blockableServiceNames = AppUtils.setOf(
            "gamechat", "searchengines", "vpn", "tor", "aloha"
    );

    /**
     * Built-in host lists per service name. isServiceBlocked matches each entry together with its
     * subdomains. rules.serviceDomainsRemove drops entries per service, and
     * rules.serviceDomainsAdd appends hosts per service.
     */
    public static final Map<String, List<String>> serviceDomains = MapBuilder.mapOf(
            new Pair("gamechat", Arrays.asList("voice.roblox.com", "privatemessages.roblox.com", "chat.roblox.com", "vivox.com", "vivoxusercontent.com", "agora.io", "sd-rtn.com", "zegocloud.com", "zego.im")),
            new Pair("tiktok", Arrays.asList("tiktok.com", "tiktokv.com", "tiktokcdn.com", "tiktokcdn-us.com", "musical.ly", "byteoversea.com", "ibytedtos.com", "ttwstatic.com", "capcut.com", "capcutapi.com")),
            new Pair("snapchat", Arrays.asList("snapchat.com", "sc-cdn.net", "snap.com", "snap-dev.net", "snapkit.co", "sc-gw.com", "sc-jpl.com")),
            new Pair("instagram", Arrays.asList("instagram.com", "cdninstagram.com", "ig.me")),
            new Pair("facebook", Arrays.asList("facebook.com", "fb.com", "fbcdn.net", "fbsbx.com")),
            new Pair("messenger", Arrays.asList("messenger.com", "m.me")),
            new Pair("threads", AppUtils.singletonList("threads.net")),
            new Pair("x", Arrays.asList("x.com", "twitter.com", "twimg.com", "t.co")),
            new Pair("reddit", Arrays.asList("reddit.com", "redd.it", "redditmedia.com", "redditstatic.com")),
            new Pair("telegram", Arrays.asList("telegram.org", "t.me", "telegram.me", "telegra.ph", "telesco.pe", "tdesktop.com")),
            new Pair("discord", Arrays.asList("discord.com", "discordapp.com", "discordapp.net", "discord.gg", "discord.media")),
            new Pair("whatsapp", Arrays.asList("whatsapp.com", "whatsapp.net", "wa.me")),
            new Pair("tumblr", AppUtils.singletonList("tumblr.com")),
            new Pair("pinterest", Arrays.asList("pinterest.com", "pinimg.com", "pin.it")),
            new Pair("youtube", Arrays.asList("youtube.com", "youtu.be", "googlevideo.com", "ytimg.com", "youtube-nocookie.com", "youtubei.googleapis.com")),
            new Pair("twitch", Arrays.asList("twitch.tv", "jtvnw.net", "ttvnw.net")),
            new Pair("kick", AppUtils.singletonList("kick.com")),
            new Pair("roblox", Arrays.asList("roblox.com", "rbxcdn.com", "robloxlabs.com", "rbx.com")),
            new Pair("searchengines", Arrays.asList("bing.com", "duckduckgo.com", "search.yahoo.com", "yandex.com", "yandex.ru", "ecosia.org", "qwant.com", "startpage.com", "search.brave.com")),
            new Pair("vpn", Arrays.asList("nordvpn.com", "protonvpn.com", "surfshark.com", "expressvpn.com", "windscribe.com", "psiphon.ca", "mullvad.net", "hide.me", "cyberghostvpn.com")),
            new Pair("tor", AppUtils.singletonList("torproject.org")),
            new Pair("brave", AppUtils.singletonList("brave.com")),
            new Pair("opera", AppUtils.singletonList("opera.com")),
            new Pair("aloha", AppUtils.singletonList("alohabrowser.com")),
            new Pair("tinder", Arrays.asList("tinder.com", "gotinder.com")),
            new Pair("badoo", AppUtils.singletonList("badoo.com")),
            new Pair("bumble", AppUtils.singletonList("bumble.com")),
            new Pair("grindr", AppUtils.singletonList("grindr.com")),
            new Pair("yubo", AppUtils.singletonList("yubo.live")),
            new Pair("chatgpt", Arrays.asList("chatgpt.com", "openai.com")),
            new Pair("grok", AppUtils.singletonList("grok.com")),
            new Pair("characterai", AppUtils.singletonList("character.ai")),
            new Pair("perplexity", AppUtils.singletonList("perplexity.ai")),
            new Pair("claude", AppUtils.singletonList("claude.ai")),
            new Pair("metaai", AppUtils.singletonList("meta.ai"))
    );

    /**
     * Built-in category lists, each checked at a different point. "adult" follows web.filter,
     * "selfharm" applies in closed mode, and "security" is checked only after DoH fails. The
     * others apply when named in protection.blockedCategories. rules.blockedByCategory holds extra
     * hosts under the same keys.
     */
    public static final Map<String, List<String>> categoryDomains = MapBuilder.mapOf(
            new Pair("adult", Arrays.asList(
                    "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com",
                    "redtube.com", "youporn.com", "spankbang.com",
                    "onlyfans.com", "fansly.com",
                    "chaturbate.com", "stripchat.com", "bongacams.com",
                    "roksa.pl", "odloty.pl", "zbiornik.com", "showup.tv",
                    "n69.pl", "nsfw.reddit.com", "hard.jbzd.com.pl",
                    "tinder.com", "badoo.com", "bumble.com", "grindr.com"
            )),
            new Pair("violence", Arrays.asList(
                    "sadistic.pl", "kaotic.com", "crazyshit.com",
                    "documentingreality.com", "bestgore.fun", "theync.com"
            )),
            new Pair("hate", Arrays.asList(
                    "stormfront.org", "kiwifarms.st", "kiwifarms.net", "incels.is"
            )),
            new Pair("drugs", Arrays.asList(
                    "hyperreal.info", "erowid.org", "psychonautwiki.org",
                    "leafly.com", "weedmaps.com"
            )),
            new Pair("selfharm", Arrays.asList(
                    "sanctioned-suicide.net", "sanctioned-suicide.org",
                    "myproana.com"
            )),
            new Pair("strangers", Arrays.asList(
                    "6obcy.pl", "6obcy.org",
                    "ome.tv", "omegle.com", "czateria.pl", "anonimowyczat.pl",
                    "monkey.app", "kik.com", "ngl.link", "tellonym.me", "yubo.live"
            )),
            new Pair("gambling", Arrays.asList(
                    "sts.pl", "efortuna.pl", "fortuna.pl", "betclic.pl",
                    "superbet.pl", "lvbet.pl", "totalbet.pl", "totalcasino.pl",
                    "stake.com", "roobet.com", "1xbet.com", "key-drop.com"
            )),
            new Pair("weapons", Arrays.asList(
                    "defcad.com", "thegatalog.com", "roguesci.org"
            )),
            new Pair("security", Arrays.asList(
                    "grabify.link", "iplogger.org", "iplogger.com", "iplogger.co",
                    "iplogger.ru", "2no.co"
            ))
    );

    /**
     * Used only for the "samobojstw" keyword stem. It runs after hyphens and underscores are
     * removed from the host, and erases each prevention phrase ending in the stem before the
     * substring test.
     */
    public static final SerializablePattern suicidePreventionPattern = new SerializablePattern("(zapobieg[a-z]{0,6}|profilakty[a-z]{0,3}|przeciwdzial[a-z]{0,5}|prewencj[a-z]{0,2}|stop)samobojstw");

    /**
     * A dotted name equal to one of these suffixes, or ending in "." plus one, is treated as local
     * and sent to the local resolver. Single-label names count as local without any suffix.
     */
    public static final List<String> localSuffixes = Arrays.asList("lan", "home", "home.arpa", "internal", "localdomain", "fritz.box");
    /**
     * Private reverse-lookup zones. They are filled once by the static initializer and only read
     * afterwards.
     */
    public static final ArrayList<String> reverseLookupZones;

    /**
     * Non-address record types accepted in the answer section of a local reply: NS, CNAME, SOA,
     * PTR, TXT, SRV and OPT. Any other type makes filterQuery reject the local reply.
     */
    public static final Set<Integer> answerRecordTypes = AppUtils.setOf(2, 5, 6, 12, 16, 33, 41);
    /**
     * Authority and additional records are held to a stricter rule: besides A and AAAA, they may
     * only be NS, SOA or OPT.
     */
    public static final Set<Integer> nonAnswerRecordTypes = AppUtils.setOf(2, 6, 41);

    /**
     * Must match the whole host, so the bare "bing.com" needs the separate equality test in
     * safeSearchResponse. "www2.bing.com" matches through the digit suffix.
     */
    public static final SerializablePattern bingPattern = new SerializablePattern("(www\\d*|m|cn)\\.bing\\.com");

    /**
     * Exact names only. Other subdomains of this engine are not rewritten.
     */
    public static final Set<String> ddgDomains = AppUtils.setOf(
            "duckduckgo.com", "www.duckduckgo.com", "safe.duckduckgo.com",
            "html.duckduckgo.com", "lite.duckduckgo.com",
            "noai.duckduckgo.com", "start.duckduckgo.com"
    );

    public static final SerializablePattern yandexPattern = new SerializablePattern("(www\\.)?(ya\\.ru|yandex\\.(com|ru|pl|by|kz|uz|eu|fr|az|lt|lv|md|tj|tm|ee|com\\.tr|com\\.am|com\\.ge|co\\.il))");

    public static volatile long lastSeenTick;

    static {
        ArrayList<String> allZones = new ArrayList<>(Arrays.asList("10.in-addr.arpa", "168.192.in-addr.arpa", "d.f.ip6.arpa", "8.e.f.ip6.arpa", "9.e.f.ip6.arpa", "a.e.f.ip6.arpa", "b.e.f.ip6.arpa"));

        // 172.16.0.0/12 reverse zones
        for (Iterator<Integer> it = new IntRange(16, 31, 1).iterator(); it.hasNext(); ) {
            int seg = it.next();
            allZones.add(seg + ".172.in-addr.arpa");
        }

        // Assigned only after the list is complete. Static initialization finishes before any
        // other code can read the field, so readers never see a partial list.
        reverseLookupZones = allZones;
    }

    // Response with a single A/AAAA answer for the question; falls back to an empty answer
    public static byte[] forgeAnswer(byte[] query, DnsQuestion question, byte[] ipv4Addr, byte[] ipv6Addr) {
        // questionEnd is the offset just past QTYPE and QCLASS. The answer record is appended
        // directly after the copied question.
        int offset = question.questionEnd;
        int qtype = question.qtype;

        byte[] data;
        // A record is forged only for an A query with a 4-byte address or an AAAA query with a
        // 16-byte address. Any other qtype for the same host, such as MX or HTTPS, gets an empty
        // answer.
        if (qtype == 1 && ipv4Addr != null && ipv4Addr.length == 4) {
            data = ipv4Addr;
        } else if (qtype == 28 && ipv6Addr != null && ipv6Addr.length == 16) {
            data = ipv6Addr;
        } else {
            data = null;
        }

        if (data == null) {
            // The empty answer keeps rcode NOERROR rather than NXDOMAIN. The name stays
            // resolvable, and the client can still use the other address family.
            return buildErrorResponse(query, question, false);
        }

        // Size is header plus question, plus a 12-byte record prefix, plus the address. For a
        // question ending at offset 29 with an A answer, that gives 29 + 12 + 4 = 45 bytes.
        byte[] response = new byte[offset + 12 + data.length];
        // Echoing the 16-bit transaction ID lets the client match this reply to its query.
        response[0] = query[0];
        response[1] = query[1];
        // Flag bytes 0x81 0x80 mark a response with recursion desired and available and rcode 0.
        // QDCOUNT and ANCOUNT are set to one below. The other counts stay zero because Java
        // zero-fills new arrays.
        response[2] = (byte) 0x81;
        response[3] = (byte) 0x80;
        response[5] = (byte) 0x01;
        response[7] = (byte) 0x01;

        // Copies the question verbatim, so its name starts at offset 12, where the compression
        // pointer below points.
        System.arraycopy(query, 12, response, 12, offset - 12);

        // 0xC00C is a compression pointer to offset 12. It reuses the question name instead of
        // writing it out again.
        response[offset] = (byte) 0xC0;
        response[offset + 1] = (byte) 0x0C;
        response[offset + 2] = (byte) ((qtype >>> 8) & 0xFF);
        response[offset + 3] = (byte) (qtype & 0xFF);
        // Class IN. The TTL bytes that follow read 0x0000003C, so clients cache the forged address
        // for 60 seconds.
        response[offset + 4] = (byte) 0x00;
        response[offset + 5] = (byte) 0x01;
        response[offset + 6] = (byte) 0x00;
        response[offset + 7] = (byte) 0x00;
        response[offset + 8] = (byte) 0x00;
        response[offset + 9] = (byte) 0x3C;
        // The RDLENGTH high byte is always zero because data is either 4 or 16 bytes long.
        response[offset + 10] = (byte) 0x00;
        response[offset + 11] = (byte) (data.length & 0xFF);

        System.arraycopy(data, 0, response, offset + 12, data.length);
        return response;
    }

    // Answerless response echoing the question; rcode NXDOMAIN when nxdomain is set
    public static byte[] buildErrorResponse(byte[] query, DnsQuestion question, boolean nxdomain) {
        // The reply is exactly header plus question. Every count after QDCOUNT stays zero, so no
        // records follow the question.
        int questionEnd = question.questionEnd;
        byte[] response = new byte[questionEnd];
        response[0] = query[0];
        response[1] = query[1];
        response[2] = (byte) 0x81;
        // 0x83 sets rcode 3 (NXDOMAIN), which filterQuery uses for blocked names. 0x80 keeps rcode
        // 0, giving the no-data reply used for rejected local answers and unforgeable query types.
        response[3] = (byte) (nxdomain ? 0x83 : 0x80);
        response[4] = 0;
        response[5] = (byte) 0x01;
        // Requires questionEnd of at least 12. The parser in filterQuery guarantees this because
        // the question always starts after the 12-byte header.
        System.arraycopy(query, 12, response, 12, questionEnd - 12);
        return response;
    }

    /**
     * Returns true if lockNow.active is set, or if any enabled schedule whose target.kind is "all"
     * covers the clock's current minute. Schedules with another target, unparsable times, equal
     * start and end, or no days array are skipped. A null config is never active.
     */
    public static boolean isScheduleActive(JSONObject config, Calendar clock) {
        if (config == null) {
            return false;
        }
        JSONObject lockNow = config.optJSONObject("lockNow");
        if (lockNow != null && lockNow.optBoolean("active", false)) {
            return true;
        }
        JSONArray schedules = config.optJSONArray("schedules");
        if (schedules == null) {
            return false;
        }

        // Days numbered 1 = Monday .. 7 = Sunday
        int today = clock.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : clock.get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; the shift
        // above renumbers Monday as 1. yesterday wraps Monday back to Sunday = 7, which windows
        // that began the previous evening need.
        int yesterday = today == 1 ? 7 : today - 1;
        // Minutes since midnight, on the same scale as parseTimeOfDay results. For example, 21:45
        // gives 1305.
        int nowMinutes = clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
        int scheduleCount = schedules.length();

        for (int i = 0; i < scheduleCount; i++) {
            JSONObject sched = schedules.optJSONObject(i);
            if (sched != null && sched.optBoolean("enabled", false)) {
                JSONObject target = sched.optJSONObject("target");
                if (AppUtils.equalsNullSafe(target != null ? target.optString("kind") : null, "all")) {
                    Integer startTime = parseTimeOfDay(sched.optString("start"));
                    if (startTime == null) continue;
                    int startVal = startTime;
                    Integer endTime = parseTimeOfDay(sched.optString("end"));
                    if (endTime == null) continue;
                    int endVal = endTime;
                    // Equal start and end could mean an empty window or a full day, so such a
                    // schedule is never treated as active.
                    if (startVal == endVal) continue;

                    JSONArray daysArr = sched.optJSONArray("days");
                    if (daysArr == null) continue;

                    HashSet<Integer> activeDays = new HashSet<>();
                    int len = daysArr.length();
                    for (int j = 0; j < len; j++) {
                        // optInt yields 0 for a non-numeric entry. 0 matches no day, because days
                        // run from 1 to 7.
                        activeDays.add(daysArr.optInt(j));
                    }

                    // Same-day windows exclude their end: 08:00 to 15:00 (480 to 900) is active at
                    // 14:59 but not at 15:00. For 22:00 to 07:00 on a Tuesday at 06:30 (day 2,
                    // minute 390), only the previous-day test applies, so the window is active
                    // only if Monday is listed.
                    boolean active;
                    if (startVal < endVal) {
                        active = activeDays.contains(today) && nowMinutes >= startVal && nowMinutes < endVal;
                    } else {
                        // Window spans midnight
                        active = activeDays.contains(today) && nowMinutes >= startVal
                                || activeDays.contains(yesterday) && nowMinutes < endVal;
                    }

                    if (active) return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any calendar from PolicyHelper.scheduleCalendars satisfies isScheduleActive. An
     * empty list means nothing is active.
     */
    public static boolean isAnyScheduleActive(JSONObject config) {
        ArrayList<Calendar> clocks = PolicyHelper.scheduleCalendars();
        if (!clocks.isEmpty()) {
            for (int i = 0, size = clocks.size(); i < size; i++) {
                Calendar clock = clocks.get(i);
                if (isScheduleActive(config, clock)) return true;
            }
        }
        return false;
    }

    /**
     * Accepts a host only when, after at most one leading service label is dropped, it is
     * "google." followed by either a two-letter label or "com"/"cat", or by "co."/"com."/"org."
     * plus two letters. "images.google.co.uk" passes. "mail.google.com" fails because "mail" is
     * not dropped. "google.com.example.net" fails on segment count.
     */
    public static boolean isGoogleSearchDomain(String domain) {
        String stripped = domain;
        int firstDot = domain.indexOf('.');
        // firstDot > 0 leaves a host beginning with a dot unstripped. Such a host then fails the
        // prefix test.
        if (firstDot > 0) {
            String firstSegment = domain.substring(0, firstDot);
            boolean isServiceSub = AppUtils.setOf("www", "m", "images", "video", "videos", "encrypted", "lens", "ipv4", "ipv6").contains(firstSegment);
            if (isServiceSub) {
                stripped = domain.substring(firstDot + 1);
            }
        }
        if (!TextUtilsKt.startsWith(stripped, "google.")) {
            return false;
        }
        List<String> segments = TextUtilsKt.split(TextUtilsKt.removePrefix(stripped, "google."), new String[]{"."});
        if (segments.size() == 1) {
            // Any two-character final label is accepted, so "google.de" passes; the code does not
            // check that the label is a real country code.
            return segments.get(0).length() == 2 || AppUtils.setOf("com", "cat").contains(segments.get(0));
        }
        return segments.size() == 2
                && AppUtils.setOf("co", "com", "org").contains(segments.get(0))
                && segments.get(1).length() == 2;
    }

    /**
     * Covers IPv4 10/8, 172.16/12, 192.168/16, 127/8, 169.254/16 and 0/8, and IPv6 fc00::/7,
     * fe80::/10, :: and ::1. An array of any other length is never private.
     */
    public static boolean isPrivateAddress(byte[] addrBytes) {
        ArrayList<Integer> bytes = new ArrayList<>(addrBytes.length);
        for (byte b : addrBytes) {
            // Masking with 0xFF turns Java's signed bytes into 0 to 255, so 192 is compared as 192
            // rather than -64.
            bytes.add(b & 0xFF);
        }

        if (addrBytes.length == 4) {
            if (bytes.get(0).intValue() == 10) return true;
            if (bytes.get(0).intValue() == 172 && 16 <= bytes.get(1).intValue() && bytes.get(1).intValue() < 32)
                return true;
            if (bytes.get(0).intValue() == 192 && bytes.get(1).intValue() == 168)
                return true;
            if (bytes.get(0).intValue() == 127) return true;
            if (bytes.get(0).intValue() == 169 && bytes.get(1).intValue() == 254)
                return true;
            if (bytes.get(0).intValue() == 0) return true;
        } else if (addrBytes.length == 16) {
            // Clearing the lowest bit of the first byte tests the whole fc00::/7 range, so both
            // the 0xFC and 0xFD prefixes count.
            if ((bytes.get(0).intValue() & 0xFE) == 0xFC) return true;
            if (bytes.get(0).intValue() == 0xFE && (bytes.get(1).intValue() & 0xC0) == 0x80)
                return true;

            // Unspecified (::) or loopback (::1)
            List<Integer> middle = bytes.subList(0, 15);
            // Any nonzero byte among the first fifteen returns false at once. The unique-local and
            // link-local prefixes were already accepted above, so only :: and ::1 remain possible.
            if (!middle.isEmpty()) {
                for (int elem : middle) {
                    if (elem != 0) return false;
                }
            }

            // With the first fifteen bytes zero, a last byte of 0 means :: and a last byte of 1
            // means ::1.
            if (bytes.get(15).intValue() <= 1) return true;
        }

        return false;
    }

    /**
     * paused.active alone pauses protection. A missing, null or blank "until" means the pause has
     * no end. An "until" that Instant.parse rejects also keeps the pause on, so a malformed time
     * never ends a pause.
     */
    public static boolean isProtectionPaused(JSONObject config, long timestampMillis) {
        if (config != null) {
            JSONObject protection = config.optJSONObject("protection");
            if (protection != null) {
                JSONObject paused = protection.optJSONObject("paused");
                if (paused != null && paused.optBoolean("active", false)) {
                    String untilStr = "";
                    if (!paused.isNull("until")) {
                        untilStr = paused.optString("until", "");
                    }

                    if (TextUtilsKt.isBlank(untilStr)) {
                        return true;
                    }

                    Long epochMillis;
                    try {
                        epochMillis = Instant.parse(untilStr).toEpochMilli();
                    } catch (Throwable error) {
                        epochMillis = null;
                    }

                    if (epochMillis == null) {
                        return true;
                    }

                    // The pause holds while the timestamp is earlier than the instant. At exactly
                    // "until", protection resumes.
                    return timestampMillis < epochMillis;
                }
            }
        }
        return false;
    }

    /**
     * With a TimeAnchor cached, the current time is serverMillis plus the monotonic time elapsed
     * since elapsedAtSync. Changing the device clock therefore cannot stretch a pause. Example:
     * anchored at elapsed 1,000 with serverMillis 5,000,000, an elapsed reading of 61,000 gives
     * 5,060,000. Without an anchor, the wall clock is used.
     */
    public static boolean isProtectionPausedNow(JSONObject config) {
        long monotonicMillis = SystemClock.elapsedRealtime();
        long wallClockMillis = System.currentTimeMillis();

        TimeAnchor anchor = AppUtils.serverTimeAnchor;
        long effectiveMillis = anchor != null
                ? (monotonicMillis - anchor.elapsedAtSync + anchor.serverMillis)
                : wallClockMillis;

        return isProtectionPaused(config, effectiveMillis);
    }

    /**
     * Requires schemaVersion to be exactly 1 and requires both "web" and "protection" objects.
     * decoded itself must not be null.
     */
    public static boolean isSchemaValid(JSONObject decoded) {
        return decoded.optInt("schemaVersion", 0) == 1
                && decoded.optJSONObject("web") != null
                && decoded.optJSONObject("protection") != null;
    }

    /**
     * Trims and lowercases each entry, drops blank ones, and collapses duplicates. A null array
     * yields the shared java.util.Collections.emptySet(), which the callers here only read.
     */
    public static Set<String> toDomainSet(JSONArray array) {
        if (array == null) {
            return Collections.emptySet();
        }

        HashSet<String> domains = new HashSet<>(array.length());
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String raw = array.optString(i, "");
            String domain = TextUtilsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
            if (domain.length() > 0) {
                domains.add(domain);
            }
        }
        return domains;
    }

    /**
     * The entry is trimmed and lowercased, but queryHost is not, so callers must pass a lowercase
     * host. A match needs equality or a dot boundary: "cdn.example.com" matches "example.com",
     * while "badexample.com" does not. A blank entry never matches.
     */
    public static boolean domainMatches(String queryHost, String domain) {
        String normalized = TextUtilsKt.trim(domain).toString().toLowerCase(Locale.ROOT);
        if (normalized.length() > 0 && (AppUtils.equalsNullSafe(queryHost, normalized)
                || queryHost.endsWith("." + normalized))) {
            return true;
        }
        return false;
    }

    public static boolean anyDomainMatches(JSONArray array, String queryHost) {
        if (array == null) return false;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String raw = array.optString(i, "");
            String domain = TextUtilsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
            if (domain.length() > 0 && domainMatches(queryHost, domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches queryHost against the built-in domains of serviceName that no serviceDomainsRemove
     * entry covers, then against serviceDomainsAdd. "searchengines" also blocks hosts accepted by
     * isGoogleSearchDomain when safe search is off, and blocks their scholar, news and books
     * subdomains in every case.
     */
    public static boolean isServiceBlocked(String queryHost, String serviceName, JSONObject rules, boolean safeSearchEnabled) {
        // With safe search off, safeSearchResponse cannot rewrite these hosts, so blocking the
        // service blocks them outright.
        if (AppUtils.equalsNullSafe(serviceName, "searchengines") && !safeSearchEnabled && isGoogleSearchDomain(queryHost)) {
            return true;
        }
        if (AppUtils.equalsNullSafe(serviceName, "searchengines")) {
            Set<String> subdomains = AppUtils.setOf("scholar", "news", "books");
            int firstDot = queryHost.indexOf('.');
            String firstSegment = firstDot == -1 ? queryHost : queryHost.substring(0, firstDot);
            if (subdomains.contains(firstSegment)) {
                // The parent is the host minus its first label, so "news.google.pl" is tested as
                // "google.pl".
                String parent = firstDot == -1 ? queryHost : queryHost.substring(firstDot + 1);
                if (isGoogleSearchDomain(parent)) {
                    return true;
                }
            }
        }

        JSONArray removeArr = null;
        if (rules != null) {
            JSONObject serviceDomainsRemove = rules.optJSONObject("serviceDomainsRemove");
            if (serviceDomainsRemove != null) {
                removeArr = serviceDomainsRemove.optJSONArray(serviceName);
            }
        }

        Set<String> removeDomains = toDomainSet(removeArr);
        List<String> builtInDomains = serviceDomains.get(serviceName);
        if (builtInDomains == null) {
            // An unknown service name has no built-in list, so only serviceDomainsAdd can match
            // it.
            builtInDomains = Collections.emptyList();
        }

        for (String domain : builtInDomains) {
            boolean shouldRemove = false;
            if (!removeDomains.isEmpty()) {
                for (String removeDomain : removeDomains) {
                    // Removal works by suffix. A remove entry "example.com" drops the built-in
                    // "example.com" and every built-in subdomain of it, but never a parent domain
                    // of it.
                    if (domainMatches(domain, removeDomain)) {
                        shouldRemove = true;
                        break;
                    }
                }
                if (shouldRemove) continue;
            }
            if (domainMatches(queryHost, domain)) return true;
        }

        JSONArray addArr = null;
        if (rules != null) {
            JSONObject serviceDomainsAdd = rules.optJSONObject("serviceDomainsAdd");
            if (serviceDomainsAdd != null) {
                addArr = serviceDomainsAdd.optJSONArray(serviceName);
            }
        }

        // Added hosts are checked after removals, so a serviceDomainsAdd entry blocks a host even
        // when a remove entry also covers it.
        return anyDomainMatches(addArr, queryHost);
    }

    /**
     * Returns the IPv4 literal stored under key in rules, or defaultAddr in these cases: rules is
     * null, the value is blank, it holds anything but digits and dots, or it does not parse to an
     * IPv4 address.
     */
    public static byte[] parseIpv4Option(JSONObject rules, String key, byte[] defaultAddr) {
        String raw = rules != null ? rules.optString(key, "") : null;
        String trimmed = raw != null ? TextUtilsKt.trim(raw).toString() : null;
        String ipStr = trimmed == null ? "" : trimmed;

        if (ipStr.length() == 0) {
            return defaultAddr;
        }
        // Only dotted numeric literals, so no name lookup happens
        for (int i = 0; i < ipStr.length(); i++) {
            // Allowing only digits and dots keeps getByName from treating the value as a host name
            // and resolving it over the network.
            char c = ipStr.charAt(i);
            if (!Character.isDigit(c) && c != '.') {
                return defaultAddr;
            }
        }

        InetAddress inetAddr;
        try {
            // Parse failures of any kind are caught, and the method ends in defaultAddr.
            inetAddr = InetAddress.getByName(ipStr);
        } catch (Throwable error) {
            inetAddr = null;
        }

        if (inetAddr instanceof Inet4Address) {
            return ((Inet4Address) inetAddr).getAddress();
        }

        return defaultAddr;
    }

    /**
     * Same contract as parseIpv4Option, but for IPv6. A value without a colon is rejected before
     * parsing, because a colon makes getByName parse the value as a literal rather than look it
     * up.
     */
    public static byte[] parseIpv6Option(JSONObject rules, String key, byte[] defaultAddr) {
        String raw = rules != null ? rules.optString(key, "") : null;
        String trimmed = raw != null ? TextUtilsKt.trim(raw).toString() : null;
        String ipStr = trimmed == null ? "" : trimmed;

        if (ipStr.length() == 0) {
            return defaultAddr;
        }

        int colonIdx = ipStr.indexOf(':');
        if (colonIdx < 0) {
            return defaultAddr;
        }

        InetAddress inetAddr;
        try {
            inetAddr = InetAddress.getByName(ipStr);
        } catch (Throwable error) {
            inetAddr = null;
        }

        // A literal that Java reduces to an IPv4 address, such as an IPv4-mapped form, is not an
        // Inet6Address, so it yields defaultAddr.
        if (inetAddr instanceof Inet6Address) {
            return ((Inet6Address) inetAddr).getAddress();
        }

        return defaultAddr;
    }

    /**
     * Converts "H:M" or "HH:MM" into minutes since midnight: "22:15" gives 1335 and "7:05" gives
     * 425. Returns null unless there are exactly two colon-separated integers with hours 0–23 and
     * minutes 0–59, so "24:00" and "07:30:00" are rejected.
     */
    public static Integer parseTimeOfDay(String timeStr) {
        List<String> parts = TextUtilsKt.split(timeStr, new String[]{":"});
        if (parts.size() != 2) {
            return null;
        }
        Integer hours = TextUtilsKt.toIntOrNull(parts.get(0));
        if (hours == null) {
            return null;
        }
        int hourVal = hours;
        Integer minutes = TextUtilsKt.toIntOrNull(parts.get(1));
        if (minutes == null) {
            return null;
        }
        int minuteVal = minutes;
        if (hourVal >= 0 && hourVal < 24 && minuteVal >= 0 && minuteVal < 60) {
            return hourVal * 60 + minuteVal;
        }
        return null;
    }

    public static byte[] filterQuery(
            byte[] packet,
            String deviceToken,
            JSONObject config,
            JSONObject rules,
            ArrayList<Calendar> clocks,
            boolean limitReached,
            Transform localResolver
    ) {
        // queryDoH sends the raw packet with deviceToken through PolicyHelper. forwardQuery
        // calls forwardCleanUpstream with the packet and the upstream-filter flag. Callers below
        // test their results for null or for fewer than the 12 header bytes before using them.
        FunctionReference queryDoH = new FunctionReference(2, PolicyHelper.instance, PolicyHelper.class,
                "queryDoH", "queryDoH(Ljava/lang/String;[B)[B", 0);
        FunctionReference forwardQuery = new FunctionReference(2, DnsFilter.instance, DnsFilter.class,
                "forwardCleanUpstream", "forwardCleanUpstream([BZ)[B", 1);

        // The first calendar supplies the time for the pause check. With no calendars, the wall
        // clock is used.
        Calendar clockForTime = !clocks.isEmpty() ? clocks.get(0) : null;
        long now = clockForTime != null ? clockForTime.getTimeInMillis() : System.currentTimeMillis();

        // Parse the single question of a standard query
        DnsQuestion question = null;
        // 17 bytes is the smallest possible query with one question: a 12-byte header, a
        // zero-length root name, and 4 bytes of QTYPE and QCLASS.
        if (packet.length >= 17) {
            int flags = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
            int qdCount = (packet[4] & 0xFF) << 8 | (packet[5] & 0xFF);

            // Only queries (QR bit clear) with exactly one question are parsed. Responses and
            // multi-question packets end in null.
            if ((flags & 0x8000) == 0 && qdCount == 1) {
                List<String> labels = new ArrayList<>();
                int cursor = 12;
                boolean hasLabel = false;

                while (cursor < packet.length) {
                    // Parsing succeeds only on the zero-length terminator. A compression pointer,
                    // a reserved label type, or a label running past the end leaves hasLabel
                    // false.
                    int labelLen = packet[cursor] & 0xFF;
                    cursor++;

                    if (labelLen == 0) {
                        hasLabel = true;
                        break;
                    }

                    if ((labelLen & 0xC0) != 0) {
                        break;
                    }

                    if (cursor + labelLen > packet.length) {
                        break;
                    }

                    labels.add(new String(packet, cursor, labelLen, java.nio.charset.StandardCharsets.UTF_8).toLowerCase(Locale.ROOT));
                    cursor += labelLen;
                }

                // The 4 extra bytes are QTYPE and QCLASS. questionEnd points just past them, and
                // that is where forged and error replies are cut or extended.
                if (hasLabel && cursor + 4 <= packet.length) {
                    int qtype = (packet[cursor] & 0xFF) << 8 | (packet[cursor + 1] & 0xFF);
                    question = new DnsQuestion(
                            String.join(".", labels),
                            qtype,
                            cursor + 4
                    );
                }
            }
        }

        if (question == null) {
            return null;
        }

        // A root query yields an empty host and gets null instead of any reply.
        String host = TextUtilsKt.trimChars(question.qname, '.');
        if (host.length() == 0) {
            return null;
        }

        // During a pause, every name, including blocked ones, goes upstream with filtering off.
        // DoH is tried only if forwarding returns null.
        if (isProtectionPaused(config, now)) {
            byte[] fallback = (byte[]) forwardQuery.queryDns(packet, false);
            return fallback != null ? fallback : (byte[]) queryDoH.queryDns(deviceToken, packet);
        }

        // Forward domains go upstream unfiltered with no DoH fallback. They are checked ahead of
        // the allow and block lists.
        for (String forwardDomain : forwardDomains) {
            if (domainMatches(host, forwardDomain)) {
                return (byte[]) forwardQuery.queryDns(packet, false);
            }
        }

        for (String dohDomain : dohDomains) {
            if (domainMatches(host, dohDomain)) {
                byte[] dohResponse = (byte[]) queryDoH.queryDns(deviceToken, packet);
                // A reply shorter than 12 bytes cannot hold a DNS header, so it counts as a DoH
                // failure.
                return (dohResponse != null && dohResponse.length >= 12)
                        ? dohResponse
                        : (byte[]) forwardQuery.queryDns(packet, false);
            }
        }

        JSONObject web = config != null ? config.optJSONObject("web") : null;
        JSONObject protection = config != null ? config.optJSONObject("protection") : null;

        // Allowed domains override every later block, including lock, schedules and closed mode.
        // They still receive the safe-search and ytDomains rewrites first.
        if (anyDomainMatches(web != null ? web.optJSONArray("allowedDomains") : null, host)) {
            byte[] safeSearchResponse = safeSearchResponse(packet, question, host, protection, rules);
            if (safeSearchResponse != null) {
                return safeSearchResponse;
            }
            byte[] allowedResponse = (byte[]) queryDoH.queryDns(deviceToken, packet);
            return (allowedResponse != null && allowedResponse.length >= 12)
                    ? allowedResponse
                    : (byte[]) forwardQuery.queryDns(packet, false);
        }

        // When limitReached is set, every name not allowed above gets NXDOMAIN.
        if (limitReached) {
            return buildErrorResponse(packet, question, true);
        }

        // If any calendar in clocks falls inside an active schedule, or lockNow is active, every
        // remaining name is blocked.
        for (int i = 0, size = clocks.size(); i < size; i++) {
            if (isScheduleActive(config, clocks.get(i))) {
                return buildErrorResponse(packet, question, true);
            }
        }

        List<String> selfharmDomains = categoryDomains.get("selfharm");
        if (selfharmDomains == null) {
            selfharmDomains = Collections.emptyList();
        }

        // Closed mode answers NXDOMAIN for every remaining name. Hosts on the built-in or rules
        // self-harm list also send the query through queryDoH before receiving the same NXDOMAIN.
        if (protection != null && protection.optBoolean("closedMode", false)) {
            JSONArray byCategory = null;
            if (rules != null) {
                JSONObject blockedByCategory = rules.optJSONObject("blockedByCategory");
                byCategory = blockedByCategory != null ? blockedByCategory.optJSONArray("selfharm") : null;
            }

            boolean selfharmInList = false;
            if (!selfharmDomains.isEmpty()) {
                for (String domain : selfharmDomains) {
                    if (domainMatches(host, domain)) {
                        selfharmInList = true;
                        break;
                    }
                }
            }

            if (!selfharmInList && !anyDomainMatches(byCategory, host)) {
                return buildErrorResponse(packet, question, true);
            }

            queryDoH.queryDns(deviceToken, packet);
            return buildErrorResponse(packet, question, true);
        }

        // The user's own block list runs before the local-name step, so it can block even a
        // single-label or LAN name.
        if (anyDomainMatches(web != null ? web.optJSONArray("blockedDomains") : null, host)) {
            return buildErrorResponse(packet, question, true);
        }

        String trimmedHost = TextUtilsKt.trimChars(host, '.').toLowerCase(Locale.ROOT);
        if (trimmedHost.length() != 0) {
            // Single-label names are local; dotted ones only under a local suffix or private reverse zone
            boolean isLocalDomain = true;
            // Examples: "nas" is local; "printer.lan" and "5.1.168.192.in-addr.arpa" are local;
            // "example.com" is not.
            if (trimmedHost.indexOf('.') >= 0) {
                isLocalDomain = false;
                for (String suffix : localSuffixes) {
                    if (trimmedHost.equals(suffix) || trimmedHost.endsWith("." + suffix)) {
                        isLocalDomain = true;
                        break;
                    }
                }

                if (!isLocalDomain) {
                    for (String zone : reverseLookupZones) {
                        if (trimmedHost.equals(zone) || trimmedHost.endsWith("." + zone)) {
                            isLocalDomain = true;
                            break;
                        }
                    }
                }
            }

            if (isLocalDomain) {
                // Handles a local name the resolver cannot answer (null), or answers truncated,
                // SERVFAIL (2) or REFUSED (5). Such a name falls through to the normal filters and
                // DoH below.
                byte[] resolved = (byte[]) localResolver.apply(packet);
                if (resolved != null) {
                    boolean validResponse = true;
                    // A reply shorter than 4 bytes skips the flag test. The length check that
                    // follows rejects it anyway.
                    if (resolved.length >= 4) {
                        boolean truncated = (resolved[2] & 0x02) != 0;
                        int rcode = resolved[3] & 0x0F;
                        validResponse = !truncated && rcode != 2 && rcode != 5;
                    }

                    if (validResponse) {
                        int qEnd = question.questionEnd;
                        // From here on, every failed check returns an empty NOERROR reply. The
                        // local answer is either accepted whole or replaced; it never reaches DoH.
                        byte[] errorResp = buildErrorResponse(packet, question, false);
                        if (resolved.length < qEnd) {
                            return errorResp;
                        }
                        // The transaction ID must match the query.
                        if (resolved[0] != packet[0] || resolved[1] != packet[1]) {
                            return errorResp;
                        }
                        // The QR bit must be set, so a packet echoed back unchanged as a query is
                        // rejected.
                        if ((resolved[2] & 0x80) == 0) {
                            return errorResp;
                        }

                        boolean questionMismatch = false;
                        // QDCOUNT in bytes 4–5 and the whole question must equal the query's.
                        // Bytes 6 to 11, the other three counts, may differ.
                        for (int i = 4; i < qEnd; i++) {
                            boolean inFlagRange = 6 <= i && i < 12;
                            if (!inFlagRange && resolved[i] != packet[i]) {
                                questionMismatch = true;
                                break;
                            }
                        }

                        if (questionMismatch) {
                            return errorResp;
                        }

                        // Accept the local answer only if every A/AAAA record points to a private address
                        UnsignedShortReader reader = new UnsignedShortReader(resolved);
                        // Answer, authority and additional counts sit at header offsets 6, 8 and
                        // 10. The walk treats the first anCount records as answers and the rest as
                        // authority or additional.
                        int anCount = ((Number) reader.apply(6)).intValue();
                        int nsCount = ((Number) reader.apply(8)).intValue();
                        int arCount = ((Number) reader.apply(10)).intValue();
                        int totalRecords = anCount + nsCount + arCount;

                        int pos = qEnd;
                        for (int recordIndex = 0; recordIndex < totalRecords; recordIndex++) {
                            // Skips each record's owner name: labels up to the zero terminator, or
                            // a two-byte compression pointer that ends the name. A reserved label
                            // type or running off the end sets pos to -1.
                            while (true) {
                                if (pos >= resolved.length) {
                                    pos = -1;
                                    break;
                                }
                                int labelLen = resolved[pos] & 0xFF;
                                if (labelLen == 0) {
                                    pos++;
                                    break;
                                }
                                if ((labelLen & 0xC0) == 0xC0) {
                                    pos += 2;
                                    if (pos > resolved.length) {
                                        pos = -1;
                                    }
                                    break;
                                }
                                if ((labelLen & 0xC0) != 0) {
                                    pos = -1;
                                    break;
                                }
                                pos += 1 + labelLen;
                            }

                            // Ten fixed bytes follow the name: type, class, TTL and RDLENGTH, with
                            // RDLENGTH at offset 8.
                            if (pos < 0 || pos + 10 > resolved.length) {
                                return errorResp;
                            }

                            int rtype = ((Number) reader.apply(pos)).intValue();
                            int rdlength = ((Number) reader.apply(pos + 8)).intValue();
                            pos += 10;
                            if (pos + rdlength > resolved.length) {
                                return errorResp;
                            }

                            // A and AAAA records must hold private addresses, so a local resolver
                            // cannot hand out a public address for a local name. Any other type
                            // must be in the allowed set for its section.
                            switch (rtype) {
                                case 1:
                                    if (rdlength != 4) return errorResp;
                                    if (!isPrivateAddress(Arrays.copyOfRange(resolved, pos, pos + 4)))
                                        return errorResp;
                                    break;
                                case 28:
                                    if (rdlength != 16) return errorResp;
                                    if (!isPrivateAddress(Arrays.copyOfRange(resolved, pos, pos + 16)))
                                        return errorResp;
                                    break;
                                default:
                                    Set<Integer> sectionTypes =
                                            recordIndex < anCount ? answerRecordTypes : nonAnswerRecordTypes;
                                    if (!sectionTypes.contains(rtype)) return errorResp;
                            }

                            pos += rdlength;
                        }

                        // Bytes after the last parsed record are dropped. With zero records, the
                        // result is just header plus question.
                        return Arrays.copyOf(resolved, pos);
                    }
                }
            }
        }

        // Entries are lowercased, and only names in blockableServiceNames are checked. Each check
        // uses protection.safeSearch, which defaults to true.
        Set<String> blockedServices = toDomainSet(protection != null ? protection.optJSONArray("blockedServices") : null);
        for (String svc : blockedServices) {
            if (blockableServiceNames.contains(svc)) {
                boolean safeSearch = protection != null ? protection.optBoolean("safeSearch", true) : true;
                if (isServiceBlocked(host, svc, rules, safeSearch)) {
                    return buildErrorResponse(packet, question, true);
                }
            }
        }

        Set<String> blockedCategories = toDomainSet(protection != null ? protection.optJSONArray("blockedCategories") : null);
        JSONObject byCategory = rules != null ? rules.optJSONObject("blockedByCategory") : null;

        // Shopping is checked here, before DoH, whereas most other categories are checked only
        // after DoH fails.
        boolean shoppingBlocked = blockedCategories.contains("shopping");
        if (shoppingBlocked) {
            boolean shoppingMatch = false;
            for (String shoppingDomain : shoppingDomains) {
                if (domainMatches(host, shoppingDomain)) {
                    shoppingMatch = true;
                    break;
                }
            }
            if (shoppingMatch || anyDomainMatches(byCategory != null ? byCategory.optJSONArray("shopping") : null, host)) {
                return buildErrorResponse(packet, question, true);
            }
        }

        boolean blockBypass = protection != null ? protection.optBoolean("blockBypass", true) : true;
        if (blockBypass) {
            boolean bypassMatch = false;
            for (String bypassDomain : bypassDomains) {
                if (domainMatches(host, bypassDomain)) {
                    bypassMatch = true;
                    break;
                }
            }
            // Both the built-in bypassDomains and rules.bypassDomains match subdomains, so one
            // entry covers a whole resolver or proxy domain.
            if (bypassMatch || anyDomainMatches(rules != null ? rules.optJSONArray("bypassDomains") : null, host)) {
                return buildErrorResponse(packet, question, true);
            }
        }

        if (protection != null ? protection.optBoolean("blockImageSearch", false) : false) {
            boolean imageMatch = false;
            for (String imageDomain : imageSearchDomains) {
                if (domainMatches(host, imageDomain)) {
                    imageMatch = true;
                    break;
                }
            }
            // The prefix test covers image hosts under any domain that isGoogleSearchDomain
            // accepts, such as "images.google.fr", which the thumbnail list does not hold.
            boolean prefixMatch = (host.startsWith("images.google.") || host.startsWith("lens.google."))
                    && isGoogleSearchDomain(host);
            boolean shouldBlockImages = imageMatch
                    || anyDomainMatches(rules != null ? rules.optJSONArray("imageSearchDomains") : null, host)
                    || anyDomainMatches(rules != null ? rules.optJSONArray("explicitGalleryDomains") : null, host)
                    || prefixMatch;

            if (shouldBlockImages) {
                return buildErrorResponse(packet, question, true);
            }
        }

        // Reached only by hosts not blocked above. A non-null result is a forged answer and ends
        // the query.
        byte[] ssResponse = safeSearchResponse(packet, question, host, protection, rules);
        if (ssResponse != null) {
            return ssResponse;
        }

        // A usable DoH reply is returned as it is. Everything below applies only when DoH fails or
        // replies with fewer than 12 bytes.
        byte[] dohResult = (byte[]) queryDoH.queryDns(deviceToken, packet);
        if (dohResult != null && dohResult.length >= 12) {
            return dohResult;
        }

        // DoH unavailable: filter locally before forwarding upstream
        JSONObject blockedByCategory = rules != null ? rules.optJSONObject("blockedByCategory") : null;
        // The security category is checked only on this fallback path; a DoH reply skips it.
        List<String> securityDomains = categoryDomains.get("security");
        if (securityDomains == null) {
            securityDomains = Collections.emptyList();
        }

        boolean securityMatch = false;
        if (!securityDomains.isEmpty()) {
            for (String domain : securityDomains) {
                if (domainMatches(host, domain)) {
                    securityMatch = true;
                    break;
                }
            }
        }

        // A match here blocks even trusted hosts, because the trust test below runs later.
        if (securityMatch || anyDomainMatches(blockedByCategory != null ? blockedByCategory.optJSONArray("security") : null, host)) {
            return buildErrorResponse(packet, question, true);
        }

        for (String svc : blockedServices) {
            if (blockableServiceNames.contains(svc)) {
                boolean safeSearch = protection != null ? protection.optBoolean("safeSearch", true) : true;
                if (isServiceBlocked(host, svc, rules, safeSearch)) {
                    return buildErrorResponse(packet, question, true);
                }
            }
        }

        // bypassForTrusted holds bypassAdultFilterForTrusted, which defaults to true. The adult,
        // category and keyword checks are skipped only when it is true, the host matches
        // trustedDomains, and the host matches no untrustedDomains entry.
        boolean bypassForTrusted = rules != null ? rules.optBoolean("bypassAdultFilterForTrusted", true) : true;

        boolean fallbackToAdultCheck = !bypassForTrusted
                || !anyDomainMatches(rules != null ? rules.optJSONArray("trustedDomains") : null, host)
                || anyDomainMatches(rules != null ? rules.optJSONArray("untrustedDomains") : null, host);

        if (fallbackToAdultCheck) {
            // web.filter defaults to "auto". Only "off" turns the adult checks off; any other
            // value keeps them on.
            String filterMode = web != null ? web.optString("filter", "auto") : "auto";
            String normalizedFilter = filterMode != null ? filterMode : "auto";

            if (!normalizedFilter.equals("off")) {
                // These suffixes need a leading dot, so only names under those top-level domains
                // match.
                if (host.endsWith(".xxx") || host.endsWith(".porn") || host.endsWith(".sex") || host.endsWith(".adult")) {
                    return buildErrorResponse(packet, question, true);
                }

                List<String> adultDomains = categoryDomains.get("adult");
                if (adultDomains == null) {
                    adultDomains = Collections.emptyList();
                }

                boolean adultMatch = false;
                if (!adultDomains.isEmpty()) {
                    for (String domain : adultDomains) {
                        if (domainMatches(host, domain)) {
                            adultMatch = true;
                            break;
                        }
                    }
                }

                // Both the built-in adult list and rules.blockedByCategory.adult match subdomains.
                if (adultMatch || anyDomainMatches(blockedByCategory != null ? blockedByCategory.optJSONArray("adult") : null, host)) {
                    return buildErrorResponse(packet, question, true);
                }
            }

            // Every blocked category except "adult", which follows web.filter above, is checked
            // against its built-in and rules lists. A category without a built-in list can still
            // match through rules.blockedByCategory.
            Set<String> blockedCats = toDomainSet(protection != null ? protection.optJSONArray("blockedCategories") : null);

            for (String catName : blockedCats) {
                if (AppUtils.equalsNullSafe(catName, "adult")) {
                    continue;
                }

                List<String> catDomains = categoryDomains.get(catName);
                if (catDomains == null) {
                    catDomains = Collections.emptyList();
                }

                boolean catMatch = false;
                if (!catDomains.isEmpty()) {
                    for (String domain : catDomains) {
                        if (domainMatches(host, domain)) {
                            catMatch = true;
                            break;
                        }
                    }
                }

                if (catMatch || anyDomainMatches(blockedByCategory != null ? blockedByCategory.optJSONArray(catName) : null, host)) {
                    return buildErrorResponse(packet, question, true);
                }
            }

            // A safe word found anywhere in the host, as a plain substring, turns off all keyword
            // stems for that host. With safe word "museum", "bigmuseum.example" skips every stem
            // test.
            Set<String> safeWords = toDomainSet(rules != null ? rules.optJSONArray("safeWords") : null);
            boolean hasSafeWord = false;
            if (!safeWords.isEmpty()) {
                for (String safeWord : safeWords) {
                    if (TextUtilsKt.contains(host, safeWord)) {
                        hasSafeWord = true;
                        break;
                    }
                }
            }

            if (!hasSafeWord) {
                // Each entry is an object with "stem" and "category", and the category defaults to
                // "adult". A stem matches as a plain substring anywhere in the host, not only at
                // label boundaries.
                JSONArray stemsArr = rules != null ? rules.optJSONArray("keywordStems") : null;
                if (stemsArr != null) {
                    int keywordCount = stemsArr.length();
                    for (int stemIndex = 0; stemIndex < keywordCount; stemIndex++) {
                        JSONObject stemEntry = stemsArr.optJSONObject(stemIndex);
                        if (stemEntry == null) continue;

                        String stemRaw = stemEntry.optString("stem", "");
                        String stem = stemRaw.toLowerCase(Locale.ROOT);

                        String categoryRaw = stemEntry.optString("category", "adult");
                        String category = categoryRaw.toLowerCase(Locale.ROOT);

                        if (stem.length() <= 0) continue;

                        String matchTarget = host;
                        if (stem.equals("samobojstw")) {
                            // Strip prevention phrases so help sites are not matched
                            matchTarget = TextUtilsKt.replace(
                                    TextUtilsKt.replace(host, "-", ""),
                                    "_", ""
                            );
                            // Example: "stop-samobojstw.pl" becomes "stopsamobojstw.pl". The
                            // pattern then removes "stopsamobojstw", leaving ".pl", so the stem no
                            // longer matches and the host passes.
                            matchTarget = suicidePreventionPattern.pattern.matcher(matchTarget).replaceAll("");
                        }

                        if (TextUtilsKt.contains(matchTarget, stem)) {
                            // An adult stem blocks whenever web.filter is not "off". Any other
                            // stem blocks only if its category appears in
                            // protection.blockedCategories.
                            if (category.equals("adult") && !normalizedFilter.equals("off")
                                    || blockedCats.contains(category)) {
                                return buildErrorResponse(packet, question, true);
                            }
                        }
                    }
                }
            }
        }

        // The upstream flag depends on web.filter and rules.upstreamAdultFilterEnabled (default
        // true). It is cleared for trusted hosts that are not listed as untrusted, then passed to
        // forwardCleanUpstream.
        String upstreamFilterMode = web != null ? web.optString("filter", "auto") : "auto";
        String normalizedUpstream = upstreamFilterMode != null ? upstreamFilterMode : "auto";

        boolean upstreamFilterEnabled = !normalizedUpstream.equals("off");
        if (upstreamFilterEnabled) {
            upstreamFilterEnabled = rules != null ? rules.optBoolean("upstreamAdultFilterEnabled", true) : true;
        }

        if (anyDomainMatches(rules != null ? rules.optJSONArray("trustedDomains") : null, host)
                && !anyDomainMatches(rules != null ? rules.optJSONArray("untrustedDomains") : null, host)) {
            upstreamFilterEnabled = false;
        }

        return (byte[]) forwardQuery.queryDns(packet, upstreamFilterEnabled);
    }

    /**
     * Returns a forged answer for safe-search engine hosts and ytDomains hosts, or null so the
     * caller continues. Engine rewrites need protection.safeSearch, which defaults to true; the
     * youtubeMode rewrite runs regardless of that flag.
     */
    public static byte[] safeSearchResponse(byte[] packet, DnsQuestion question, String host, JSONObject protection, JSONObject rules) {
        // rules.safeSearchIPs may override each default address by key. A missing or invalid value
        // keeps the built-in default.
        JSONObject safeSearchIPs = rules != null ? rules.optJSONObject("safeSearchIPs") : null;

        boolean safeSearchEnabled = protection != null ? protection.optBoolean("safeSearch", true) : true;
        if (safeSearchEnabled) {
            // Checked first, so any host accepted by isGoogleSearchDomain, including "images." and
            // "lens." hosts that were not blocked, gets the googleSafe pair.
            if (isGoogleSearchDomain(host)) {
                return forgeAnswer(packet, question,
                        parseIpv4Option(safeSearchIPs, "googleSafeIPv4", googleSafeIpv4),
                        parseIpv6Option(safeSearchIPs, "googleSafeIPv6", googleSafeIpv6));
            }

            if (host.equals("bing.com") || bingPattern.pattern.matcher(host).matches()) {
                return forgeAnswer(packet, question,
                        parseIpv4Option(safeSearchIPs, "bingSafeIPv4", bingSafeIpv4),
                        parseIpv6Option(safeSearchIPs, "bingSafeIPv6", bingSafeIpv6));
            }

            // This engine has only an IPv4 default, so AAAA queries get an empty NOERROR reply and
            // clients fall back to the forged IPv4 address.
            if (ddgDomains.contains(host)) {
                return forgeAnswer(packet, question,
                        parseIpv4Option(safeSearchIPs, "ddgSafeIPv4", ddgSafeIpv4), null);
            }

            if (host.equals("search.brave.com")) {
                return forgeAnswer(packet, question,
                        parseIpv4Option(safeSearchIPs, "braveSafeIPv4", braveSafeIpv4), null);
            }

            if (yandexPattern.pattern.matcher(host).matches()) {
                return forgeAnswer(packet, question,
                        parseIpv4Option(safeSearchIPs, "yandexSafeIPv4", yandexSafeIpv4), null);
            }

            if (host.equals("pixabay.com") || host.equals("www.pixabay.com")) {
                return forgeAnswer(packet, question,
                        parseIpv4Option(safeSearchIPs, "pixabaySafeIPv4", pixabaySafeIpv4), null);
            }
        }

        // youtubeMode defaults to "moderate". "strict" uses the youtubeStrict keys with the
        // googleSafe defaults. "off" turns the rewrite off, and any other value acts like
        // "moderate".
        String youtubeMode = protection != null ? protection.optString("youtubeMode", "moderate") : "moderate";
        String normalizedYTMode = youtubeMode != null ? youtubeMode : "moderate";

        if (!normalizedYTMode.equals("off")) {
            Set<String> ytDomains = AppUtils.setOf(
                    "youtube.com", "www.youtube.com",
                    "m.youtube.com", "youtubei.googleapis.com",
                    "youtube.googleapis.com", "www.youtube-nocookie.com"
            );

            // Only these exact hosts are rewritten. Other hosts under the same domains resolve
            // normally through the caller.
            if (ytDomains.contains(host)) {
                boolean isStrict = normalizedYTMode.equals("strict");
                return forgeAnswer(
                        packet, question,
                        isStrict
                                ? parseIpv4Option(safeSearchIPs, "youtubeStrictIPv4", googleSafeIpv4)
                                : parseIpv4Option(safeSearchIPs, "youtubeModerateIPv4", youtubeModerateIpv4),
                        isStrict
                                ? parseIpv6Option(safeSearchIPs, "youtubeStrictIPv6", googleSafeIpv6)
                                : parseIpv6Option(safeSearchIPs, "youtubeModerateIPv6", youtubeModerateIpv6)
                );
            }
        }

        return null;
    }
}
