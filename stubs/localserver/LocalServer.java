package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Stand-in for the servers that can't be had: the theme server (http://api.theme-service.example/theme),
 * the trends server and the upgrade server.
 * GET /theme?package=P answers the JSON array that the data file (a JSON object: browser package
 * to theme list) holds for P; a relative "thumbnail" is answered as a URL on this server, and
 * GET /NAME serves the file NAME beside the data file: "trends" (the JSON array of trending
 * searches) and "upgrade" (the newest release, {"versioncode": N}). A missing package param is
 * 400, an unknown package or file 404, an unreadable data file 500. The settings "theme_server",
 * "trends_server" and "upgrade_server" point at http://localhost:8089/... by default.
 * Run: java -cp target/classes:ANDROID_ALL_JAR localserver.LocalServer stubs/localserver/themes.json 8089 (README)
 */
public class LocalServer implements Runnable {

    private final File data;
    private ServerSocket socket;

    public LocalServer(File data) {
        this.data = data;
    }

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "local-server");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                // a connection that the closing socket still hands on is not answered
                if (!socket.isClosed()) {
                    handle(s);
                }
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void handle(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        String line = in.readLine();
        String host = "127.0.0.1:" + socket.getLocalPort();
        for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
            if (h.toLowerCase().startsWith("host:")) {
                host = h.substring(5).trim();
            }
        }
        String[] parts = line == null ? new String[0] : line.split(" ");
        if (parts.length < 2 || !"GET".equals(parts[0])) {
            reply(s, 400, "text/plain", "bad request".getBytes("UTF-8"));
            return;
        }
        String path = parts[1];
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        if ("/theme".equals(path)) {
            String pkg = null;
            for (String kv : query.split("&")) {
                if (kv.startsWith("package=")) {
                    pkg = URLDecoder.decode(kv.substring(8), "UTF-8");
                }
            }
            if (pkg == null) {
                reply(s, 400, "text/plain", "package missing".getBytes("UTF-8"));
                return;
            }
            JSONArray list;
            try {
                list = new JSONObject(new String(read(data), "UTF-8")).optJSONArray(pkg);
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject theme = list.getJSONObject(i);
                        String thumb = theme.optString("thumbnail");
                        if (thumb.length() > 0 && !thumb.contains("://")) {
                            theme.put("thumbnail", "http://" + host + "/" + thumb);
                        }
                    }
                }
            } catch (Exception e) {
                reply(s, 500, "text/plain", ("data file: " + e).getBytes("UTF-8"));
                return;
            }
            if (list == null) {
                reply(s, 404, "text/plain", "no themes".getBytes("UTF-8"));
            } else {
                reply(s, 200, "application/json", list.toString().getBytes("UTF-8"));
            }
        } else {
            File f = new File(data.getParentFile(), path.substring(1));
            if (path.contains("..") || !f.isFile()) {
                reply(s, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else {
                reply(s, 200, f.getName().endsWith(".png") ? "image/png" : "application/octet-stream", read(f));
            }
        }
    }

    private static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            return b;
        }
    }

    private static void reply(Socket s, int status, String type, byte[] body) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer(new File(args[0]));
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("local server: http://localhost:" + port + "/");
        Thread.currentThread().join();
    }
}
