/*
 * Plain stand-in for the cloud scanning service that the step talks to: it hands out access tokens for one
 * account, takes templates for scanning and checks their text against a few policies.
 * Started with: port (0 = any free one), username, password, tenant id, and optionally the seconds a token
 * lives, the seconds a scan takes and the seconds before it takes another submit (sooner ones get 429).
 */
package scanservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanService {

    private static final String SCAN_PATH = "/neo/config-audit/devops/v1/scan";

    /** Each policy's name and the pattern of template text that breaks it. */
    private static final String[][] POLICIES = {
            {"Storage bucket must not be publicly readable", "public-read"},
            {"Ingress must not be open to 0.0.0.0/0", "0\\.0\\.0\\.0/0"},
            {"Encryption must be enabled", "(?i)encrypt\\w*\"?\\s*[:=]\\s*\"?false"},
    };

    private static final ObjectMapper JSON = new ObjectMapper();

    private record Scan(String fileName, String content, Instant done) {
    }

    private final HttpServer server;

    private final String username;

    private final String password;

    private final String tenantId;

    private final long tokenSeconds;

    private final long scanSeconds;

    private final long submitSeconds;

    private volatile Instant nextSubmit = Instant.MIN;

    private final Map<String, Instant> tokenExpiries = new ConcurrentHashMap<>();

    private final Map<String, Scan> scans = new ConcurrentHashMap<>();

    public ScanService(int port, String username, String password, String tenantId, long tokenSeconds,
                       long scanSeconds, long submitSeconds) throws IOException {
        this.username = username;
        this.password = password;
        this.tenantId = tenantId;
        this.tokenSeconds = tokenSeconds;
        this.scanSeconds = scanSeconds;
        this.submitSeconds = submitSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/neo/neo-auth-service/oauth/token", this::token);
        server.createContext(SCAN_PATH, this::scan);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        if ( !username.equals(headers.getFirst("x-auth-username")) ||
                !password.equals(headers.getFirst("x-auth-password")) ||
                !tenantId.equals(headers.getFirst("BPS-TENANT-ID")) ) {
            send(exchange, 401, Map.of("message", "Bad credentials"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokenExpiries.put(token, Instant.now().plusSeconds(tokenSeconds));
        send(exchange, 200, Map.of("access_token", token));
    }

    /** POST submits a template; GET on SCAN_PATH/<id> answers that scan's status. */
    private void scan(HttpExchange exchange) throws IOException {
        Instant expiry = tokenExpiries.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-access-token")));
        if ( expiry == null || Instant.now().isAfter(expiry) ) {
            send(exchange, 401, Map.of("message", "Missing, unknown or expired access token"));
        } else if ( exchange.getRequestMethod().equals("GET") ) {
            status(exchange);
        } else {
            submit(exchange);
        }
    }

    private void submit(HttpExchange exchange) throws IOException {
        if ( Instant.now().isBefore(nextSubmit) ) {
            send(exchange, 429, Map.of("message", "Too many submits, try again later"));
            return;
        }
        String provider = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^service=", "");
        if ( !List.of("aws", "azure", "gcp").contains(provider) ) {
            send(exchange, 200, Map.of("status", "Failure", "message",
                    "Unsupported cloud service provider: " + provider));
            return;
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher templateFile = boundary.find() ? Pattern.compile("name=\"templateFile\"; filename=\"([^\"]*)\"" +
                ".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(boundary.group(1)), Pattern.DOTALL).matcher(body) : null;
        if ( templateFile == null || !templateFile.find() ) {
            send(exchange, 400, Map.of("message", "The form has no templateFile"));
            return;
        }
        nextSubmit = Instant.now().plusSeconds(submitSeconds);
        String id = UUID.randomUUID().toString();
        scans.put(id, new Scan(templateFile.group(1), templateFile.group(2), Instant.now().plusSeconds(scanSeconds)));
        send(exchange, 200, Map.of("status", "Submitted", "message",
                "http://" + exchange.getRequestHeaders().getFirst("Host") + SCAN_PATH + "/" + id));
    }

    private void status(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Scan scan = scans.get(path.substring(path.lastIndexOf('/') + 1));
        if ( scan == null ) {
            send(exchange, 404, Map.of("message", "No such scan"));
        } else if ( Instant.now().isBefore(scan.done()) ) {
            send(exchange, 200, Map.of("status", "In Progress", "message",
                    "The scan of the file: " + scan.fileName() + " is in progress"));
        } else if ( scan.content().isBlank() ) {
            send(exchange, 200, Map.of("status", "Failure", "message",
                    "The file: " + scan.fileName() + " is empty"));
        } else {
            int violationCount = 0;
            List<String> policiesViolated = new ArrayList<>();
            for ( String[] policy : POLICIES ) {
                Matcher matcher = Pattern.compile(policy[1]).matcher(scan.content());
                while ( matcher.find() ) {
                    violationCount++;
                    if ( !policiesViolated.contains(policy[0]) ) {
                        policiesViolated.add(policy[0]);
                    }
                }
            }
            send(exchange, 200, Map.of("status", "Completed", "message", Map.of("file_name", scan.fileName(),
                    "violation_count", violationCount, "policies_violated", policiesViolated)));
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ScanService service = new ScanService(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args.length > 4 ? Long.parseLong(args[4]) : 3600, args.length > 5 ? Long.parseLong(args[5]) : 0,
                args.length > 6 ? Long.parseLong(args[6]) : 0);
        System.out.println("Scan service stand-in listening on http://localhost:" + service.port());
    }
}
