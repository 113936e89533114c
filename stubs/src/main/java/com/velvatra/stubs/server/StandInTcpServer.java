package com.velvatra.stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.velvatra.core.crypto.CanonicalJson;
import com.velvatra.core.crypto.HmacSigner;
import com.velvatra.core.protocol.Frame;
import com.velvatra.core.protocol.FrameIo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's TCP server (the channel of ChannelSelector for the app strategy and
 * real-time requests, and RequestDispatcher's event and ANR uploads), for tests: a socket server
 * on 127.0.0.1 at a free port, which the strategy's tcp_cfg.tcp_addr (or logger.tcp_domain and
 * tcp_port) names. It reads the frames as FrameIo writes them (type byte, 4-byte length, body; a
 * type 3 body is gzip), records each and answers each in order. A request frame
 * {"h","q","b","mac"} gets {"h","code":0,"data","mac"} with the request's h: on the app strategy
 * path the strategy of the given StandInServer, on the real-time path what StandInServer answers
 * there for the q's type and placement_ids. The mac is the one HmacSigner verifies, keyed by the
 * given app key and the h's app_id. Event and ANR frames get {"code":0}; heartbeats get nothing.
 * No request mac is checked.
 */
public class StandInTcpServer {

    /** A frame as received: its type; for types 2 and 3 its JSON and h's path ("" if none). */
    public static class Request {
        public final int type;
        public final JSONObject json;
        public final String path;

        Request(int type, JSONObject json) {
            this.type = type;
            this.json = json;
            JSONObject h = json != null ? json.optJSONObject("h") : null;
            this.path = h != null ? h.optString("path") : "";
        }
    }

    private final ServerSocket server;
    private final StandInServer http;
    private final String appKey;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public StandInTcpServer(StandInServer http, String appKey) throws IOException {
        this.http = http;
        this.appKey = appKey;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public StandInTcpServer start() {
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // no more connections
            }
        });
        return this;
    }

    /** host:port, the value of tcp_cfg.tcp_addr. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte type = in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == Frame.TYPE_HEARTBEAT) {
                    continue;
                }
                if (type == Frame.WIRE_GZIP) {
                    body = FrameIo.gunzip(body);
                }
                JSONObject json = type == Frame.TYPE_JSON || type == Frame.WIRE_GZIP
                        ? new JSONObject(new String(body, UTF_8)) : null;
                Request request = new Request(type, json);
                requests.add(request);
                String reply = request.path.isEmpty() ? "{\"code\":0}" : answer(request);
                FrameIo.write(out, new Frame(Frame.TYPE_JSON, reply.getBytes(UTF_8)));
            }
        } catch (IOException | JSONException e) {
            // the SDK closed the connection
        }
    }

    private String answer(Request request) throws JSONException {
        JSONObject h = request.json.getJSONObject("h");
        JSONObject q = request.json.getJSONObject("q");
        JSONObject data = StandInServer.STRATEGY_PATH.equals(request.path)
                ? new JSONObject(http.strategy)
                : http.realtime(q.optString("type"), q.optString("placement_ids", null));
        HmacSigner signer = new HmacSigner(appKey.getBytes(UTF_8),
                h.getString("app_id").getBytes(UTF_8));
        String text = "h=" + CanonicalJson.toCanonicalString(h) + "&code=0&b="
                + CanonicalJson.toCanonicalString(data);
        String mac = Base64.getEncoder()
                .encodeToString(HmacSigner.hmac(signer.signingKey, text.getBytes(UTF_8)));
        return new JSONObject().put("h", h).put("code", 0).put("data", data).put("mac", mac)
                .toString();
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }
}
