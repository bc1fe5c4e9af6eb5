// Stand-in for the machine's ECU, a device these machines lack; not the real firmware. It serves
// POST /command on 127.0.0.1 the way the app expects and keeps the machine's state in memory.
// Run: java stubs/ecu/EcuStandIn.java PORT [key=value ...], where the keys set the readings the app
// cannot command: doorClosedFlag, ptoSpeedPpsX100 and the starting gear (lowGearFlag, highGearFlag).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcuStandIn {

    // The command numbers of src/main/res/values/integers.xml.
    static final int CMD_REFRESH_DATA = 1;
    static final int CMD_TOGGLE_DOOR_SELECTOR = 2;
    static final int CMD_SHIFT_GEARS = 3;

    static final Pattern COMMAND = Pattern.compile("\\s*\\{\\s*\"command\"\\s*:\\s*(-?\\d+)\\s*}\\s*");
    static final Map<String, Integer> state = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        state.put("doorClosedFlag", 1);
        state.put("lowGearFlag", 0);
        state.put("highGearFlag", 0);
        state.put("ptoSpeedPpsX100", 0);
        state.put("rearDoorActiveFlag", 0);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (!state.containsKey(pair[0])) {
                throw new IllegalArgumentException("unknown reading " + pair[0]);
            }
            state.put(pair[0], Integer.parseInt(pair[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/command", EcuStandIn::handle);
        server.start();
        System.out.println("ECU stand-in on http://127.0.0.1:" + args[0] + "/command " + state);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = COMMAND.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (!matcher.matches()) {
            reply(exchange, 400, "{\"error\":\"body is not {\\\"command\\\": n}\"}");
        } else {
            switch (Integer.parseInt(matcher.group(1))) {
                case CMD_REFRESH_DATA:
                    break;
                case CMD_TOGGLE_DOOR_SELECTOR:
                    state.put("rearDoorActiveFlag", 1 - state.get("rearDoorActiveFlag"));
                    break;
                case CMD_SHIFT_GEARS:
                    boolean low = state.get("lowGearFlag") == 1;
                    state.put("lowGearFlag", low ? 0 : 1);
                    state.put("highGearFlag", low ? 1 : 0);
                    break;
                default:
                    reply(exchange, 400, "{\"error\":\"unknown command\"}");
                    return;
            }
            StringBuilder json = new StringBuilder();
            for (Map.Entry<String, Integer> reading : state.entrySet()) {
                json.append(json.length() == 0 ? "{" : ",").append('"').append(reading.getKey()).append("\":").append(reading.getValue());
            }
            reply(exchange, 200, json.append('}').toString());
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
