/*
 * Stand-in for the tracking web service that the app calls over SOAP 1.1 (.NET form); the real
 * service can't be had here. It answers the seven methods that the app calls, computing each
 * answer from the request and from its data, tracking-data.txt beside this file. Tokens and
 * devices live in memory. Run it alone from the project's root with
 *     java stubs/webservice/tracking/TrackingService.java [port] [data file]
 * or start it in-process with TrackingService.start(port, dataFile).
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrackingService implements HttpHandler {
    public static final String DATA = "stubs/webservice/tracking/tracking-data.txt";
    static final String[] COUNTRY = { "GatewayCode", "Name", "CurrencyName", "CurrencySymbol", null, "LanguageID",
            "LanguageName", "TimeZone", "USDExchangeRate", "UseLocalCurrency" };
    static final String[] PACKAGE = { null, null, "Aerotrack", "Description", "Status", "StatusCode", "CourierName",
            "CourierNumber", "Shipper", "Consignee", "DeclaredValue", "CreationDate", "LastUpdate", "AmountUSD",
            "AmountLocal", "Weight" };

    private final Map<String, List<String[]>> data = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    // account ("GTW-number") -> device id -> push notifications on
    private final Map<String, Map<String, Boolean>> devices = new HashMap<>();
    private HttpServer server;

    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static TrackingService start(int port, String dataFile) throws IOException {
        TrackingService service = new TrackingService();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            service.data.computeIfAbsent(fields[0], k -> new ArrayList<>())
                    .add(java.util.Arrays.copyOfRange(fields, 1, fields.length));
        }
        service.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        service.server.createContext("/", service);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? args[1] : DATA);
        System.out.println("Tracking web service stand-in on http://localhost:" + port + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element method = firstElement(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement().getElementsByTagNameNS("*", "Body").item(0));
            Map<String, String> request = new HashMap<>();
            for (Node n = firstElement(method); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) request.put(n.getLocalName(), n.getTextContent());
            }
            String name = method.getLocalName(), result;
            try {
                result = answer(name, request);
            } catch (Refusal r) {
                result = "<Error><ErrorCode>" + r.code + "</ErrorCode><ErrorMessage>" + escape(r.getMessage())
                        + "</ErrorMessage></Error>";
            }
            body = "<" + name + "Response xmlns=\"" + escape(method.getNamespaceURI()) + "\"><" + name + "Result>"
                    + result + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String method, Map<String, String> request) throws Exception {
        StringBuilder xml = new StringBuilder();
        switch (method) {
        case "GetAllCountries":
            for (String[] gateway : rows("gateway")) {
                xml.append("<Country>").append(fields(COUNTRY, gateway)).append("</Country>");
            }
            return xml.toString();
        case "AuthenticateMyAeroUser":
            for (String[] account : rows("account")) {
                if (account[0].equals(request.get("MyAeroGateway")) && account[1].equals(request.get("MyAeroAccount"))
                        && account[2].equalsIgnoreCase(request.get("MyAeroPasswordMD5"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, account);
                    String[] gateway = gateway(account[0]);
                    return xml.append("<IsValid>true</IsValid><PersonID>").append(account[1])
                            .append("</PersonID><IsFirstLogin>false</IsFirstLogin><IsOwner>true</IsOwner><Language>")
                            .append(escape(gateway[6])).append("</Language><CurrencySymbol>").append(escape(gateway[3]))
                            .append("</CurrencySymbol><CurrencyISO>").append(escape(gateway[4]))
                            .append("</CurrencyISO><AccountStatus>Active</AccountStatus><FullName>")
                            .append(escape(account[3])).append("</FullName><Token>").append(token).append("</Token>")
                            .toString();
                }
            }
            return "<IsValid>false</IsValid>";
        case "GetAccountPackages":
            List<String[]> packages = packages(account(request));
            int size = number(request, "PageSize"), from = number(request, "PageIndex") * size;
            xml.append("<Packages>");
            for (int i = from; i < Math.min(from + size, packages.size()); i++) {
                xml.append("<PackageDetail>").append(fields(PACKAGE, packages.get(i))).append("</PackageDetail>");
            }
            return xml.append("</Packages><AccountPackagesTotal>").append(packages.size())
                    .append("</AccountPackagesTotal>").toString();
        case "GetPackageInformation":
            return fields(PACKAGE, findPackage(request));
        case "GetPackageHistory":
            String aerotrack = findPackage(request)[2];
            for (String[] event : rows("history")) {
                if (event[0].equals(aerotrack)) {
                    xml.append("<PackageHistory><Status>").append(text(event[2])).append("</Status><Date>")
                            .append(event[1]).append("</Date><Comment>").append(text(event[3]))
                            .append("</Comment></PackageHistory>");
                }
            }
            return xml.toString();
        case "SetPushNotificationsSettings":
            devices.computeIfAbsent(key(account(request)), k -> new HashMap<>())
                    .put(request.get("DeviceId"), "1".equals(request.get("AllowPushNotifications")));
            return "true";
        case "Logout":
            String[] account = account(request);
            tokens.remove(request.get("Token"));
            devices.getOrDefault(key(account), new HashMap<>()).remove(request.get("DeviceId"));
            return "true";
        default:
            throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private List<String[]> rows(String kind) {
        return data.getOrDefault(kind, new ArrayList<>());
    }

    private String[] gateway(String code) {
        for (String[] gateway : rows("gateway")) {
            if (gateway[0].equals(code)) return gateway;
        }
        return null;
    }

    private String[] account(Map<String, String> request) throws Refusal {
        String[] account = tokens.get(request.get("Token"));
        if (account == null) throw new Refusal("0009", "Invalid token");
        return account;
    }

    private List<String[]> packages(String[] account) {
        List<String[]> packages = new ArrayList<>();
        for (String[] p : rows("package")) {
            if (p[0].equals(account[0]) && p[1].equals(account[1])) packages.add(p);
        }
        return packages;
    }

    private String[] findPackage(Map<String, String> request) throws Refusal {
        for (String[] p : packages(account(request))) {
            if (p[2].equals(request.get("Aerotrack"))) return p;
        }
        throw new Refusal("0004", "Package not found");
    }

    private static int number(Map<String, String> request, String name) throws Refusal {
        try {
            return Integer.parseInt(request.get(name).trim());
        } catch (RuntimeException e) {
            throw new Refusal("0002", "Invalid " + name);
        }
    }

    private static String key(String[] account) {
        return account[0] + "-" + account[1];
    }

    private static String fields(String[] names, String[] values) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) xml.append('<').append(names[i]).append('>').append(text(values[i]))
                    .append("</").append(names[i]).append('>');
        }
        return xml.toString();
    }

    // an empty field goes as a single space, as the app's parsers expect
    private static String text(String value) {
        return value.isEmpty() ? " " : escape(value);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }
}
