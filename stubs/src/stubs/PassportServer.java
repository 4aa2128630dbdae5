package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the passport web server, which can't be had: a plain HTTP responder on loopback for
 * main.LoginFlow's requests, GET /passport/page?user=&pwd=&newPwd=&game=&chanId=&userId=&key=...
 * Accounts live in memory. login, register, guest and quick answer the server list, a form whose
 * item runs n:host:port:subgame:name at the game server stand-in; a refusal or any other result is
 * a message form. getPhone and getUser answer the key=value lines the client parses; ui?ui=bind.xml
 * is the bind form, getBindStatus tells whether the account has logged in to the game. Payments
 * (charge, buy, imitate, balance) answer unpaid unless a test calls setPaid; smsPay answers the form
 * whose item sends the payment SMS. tuijian is a recommendation page. As the carrier's gateway (the
 * app property "cmwap") it answers the same pages whatever host the client names.
 */
public class PassportServer {
    private static final String NO_ID = "b10451295";
    /** The number the payment SMS goes to. */
    public static final String SMS_NUMBER = "10660001";
    private final HttpServer server;
    private final String gameAddress;
    private final Map<String, String> accounts = new HashMap<>();
    /** "user/game" for each account that has logged in to that game. */
    private final Set<String> bound = new HashSet<>();
    private int ids;
    private volatile boolean paid;
    /** For tests only: the query of the last request. */
    public volatile String lastQuery;

    public PassportServer(int port, String gameAddress) throws IOException {
        this.gameAddress = gameAddress;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** For tests only: whether payments succeed. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        lastQuery = raw;
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply = reply(path.substring(path.lastIndexOf('/') + 1), query);
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String reply(String page, Map<String, String> q) {
        String user = q.getOrDefault("user", "");
        String pwd = q.getOrDefault("pwd", "");
        switch (page) {
            case "getPhone":
            case "getUser": {
                String id = carrierId(q.get("userId"), q.get("key"));
                return page.equals("getUser") ? "userId=" + id + "\nkey=" + key(id) + "\nhRet=0\n"
                        : "custId=" + id + "\nmobilePhone=139" + id.substring(1) + "\nhRet=0\nmd5code=" + key(id) + "\n";
            }
            case "login":
                if (!pwd.equals(accounts.get(user))) {
                    return message("\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
                }
                bound.add(user + "/" + q.get("game"));
                return servers("\u9009\u62e9\u670d\u52a1\u5668");
            case "register":
                if (user.isEmpty() || user.equals("null") || pwd.isEmpty()) {
                    return message("\u8bf7\u8f93\u5165\u5e10\u53f7\u548c\u5bc6\u7801");
                }
                if (accounts.containsKey(user)) {
                    return message("\u5e10\u53f7" + esc(user) + "\u5df2\u5b58\u5728");
                }
                accounts.put(user, pwd);
                bound.add(user + "/" + q.get("game"));
                return servers("\u6ce8\u518c\u6210\u529f");
            case "guest":
            case "quick": {
                String name = "guest" + ++ids;
                accounts.put(name, key(name));
                bound.add(name + "/" + q.get("game"));
                return servers(name);
            }
            case "modifyPwd":
                if (!pwd.equals(accounts.get(user))) {
                    return message("\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
                }
                if (q.getOrDefault("newPwd", "").isEmpty() || q.get("newPwd").equals("null")) {
                    return message("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
                }
                accounts.put(user, q.get("newPwd"));
                return message("\u5bc6\u7801\u4fee\u6539\u6210\u529f");
            case "getBindStatus":
                return message(esc(user) + (bound.contains(user + "/" + q.get("game")) ? "\u5df2\u7ed1\u5b9a" : "\u672a\u7ed1\u5b9a"));
            case "ui":
                return "bind.xml".equals(q.get("ui")) ? BIND : CHARGE;
            case "smsPay":
                return "<form nm='sp' tl='\u77ed\u4fe1\u5145\u503c'>\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5145\u503c"
                        + "<a type='menu' nm='ok' cmd='g:send:1:" + SMS_NUMBER + ":CZ" + esc(user) + "'>\u786e\u5b9a</a></form>";
            case "tuijian":
                return "<form nm='tj' tl='\u63a8\u8350'><a type='menu' cmd='g:vsm:games.example'>\u66f4\u591a\u6e38\u620f</a></form>";
            case "charge":
            case "buy":
            case "imitate":
                return message(paid ? "\u652f\u4ed8\u6210\u529f" : "\u672a\u652f\u4ed8");
            case "balance":
                return message(paid ? "\u5df2\u652f\u4ed8" : "\u672a\u652f\u4ed8\uff0c\u4f59\u989d0");
            default:
                return null;
        }
    }

    /** The caller's carrier id: the one it sends when its key matches, else a new one. */
    private String carrierId(String id, String key) {
        return id != null && !id.equals(NO_ID) && key(id).equals(key) ? id : "c" + (10000001 + ids++);
    }

    private static String key(String id) {
        return Integer.toHexString(("passport" + id).hashCode());
    }

    private String servers(String title) {
        return "<form nm='sl' tl='" + esc(title) + "'><a type='menu' cmd='n:" + gameAddress
                + ":1:\u4e00\u533a'>\u4e00\u533a</a></form>";
    }

    private static String message(String text) {
        return "<form nm='msg' tl='\u63d0\u793a'>" + text + "</form>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    private static final String FIELD = "<s>function v(n){return form.findByName(n).value;}</s>";
    private static final String BIND = "<form nm='bd' tl='\u7ed1\u5b9a\u5e10\u53f7'>" + FIELD
            + "\u5e10\u53f7<i nm='name' t='e' len='16'/>\u5bc6\u7801<i nm='password' t='p' len='16'/>"
            + "<br/><a type='but' nm='sub' cmd='' oc=\"form.notifyListener('g:lo3:'+v('name')+':'+v('password'))\">\u7ed1\u5b9a</a><br/>"
            + "<a type='menu' nm='ste' cmd='g:bdste'>\u7ed1\u5b9a\u72b6\u6001</a>"
            + "<form nm='bdste' tl='\u7ed1\u5b9a\u72b6\u6001'>" + FIELD + "\u5e10\u53f7<i nm='n' t='e' len='16'/>"
            + "<br/><a type='but' nm='sub' cmd='' oc=\"form.notifyListener('g:lo4:'+v('n'))\">\u67e5\u8be2</a></form></form>";
    private static final String CHARGE = "<form nm='chr' tl='\u5145\u503c'><a type='menu' nm='sms' cmd='g:send1:1'>\u77ed\u4fe1\u5145\u503c</a><br/>"
            + "<a type='menu' nm='bal' cmd='g:yecx:0'>\u4f59\u989d\u67e5\u8be2</a></form>";
}
