/*
 * Stand-in for the download hosts named in Lovestrap's *_URL constants, on 127.0.0.1 only.
 * Under the paths of those URLs it serves the world client jar (built here from stubs/GameClient.java),
 * its hash files (the SHA-256 hex of the very jar bytes served) and the Windows runtime zip, whose
 * bin/java.exe is a shell script that runs this machine's java. HEAD answers with the Content-Length;
 * any other path gets 404.
 * Start from the project folder: java stubs/StubServer.java <port>
 * and the launcher with -Dlovestrap.mirror=http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

public class StubServer {

    public static void main(String[] args) throws Exception {
        byte[] clientJar = buildClientJar();
        byte[] hash = (sha256Hex(clientJar) + "\n").getBytes(StandardCharsets.UTF_8);
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/example-user/game-client/blob/main/World-1.jar", clientJar);
        files.put("/example-user/game-client/blob/main/World-1.txt", hash);
        files.put("/lit/client.jar", clientJar);
        files.put("/lit/jar.hash", hash);
        files.put("/lit/muchlove.zip", buildRuntimeZip());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = files.get(ex.getRequestURI().getPath());
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(ex.getRequestMethod())) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                }
                ex.close();
            }
        });
        server.start();
        System.out.println("Stub download server on http://127.0.0.1:" + args[0]);
    }

    private static byte[] buildClientJar() throws IOException {
        Path classes = Files.createTempDirectory("game-client");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), "stubs/GameClient.java") != 0) {
            throw new IOException("cannot compile stubs/GameClient.java");
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "GameClient");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes, manifest);
        jar.putNextEntry(new ZipEntry("GameClient.class"));
        jar.write(Files.readAllBytes(classes.resolve("GameClient.class")));
        jar.close();
        return bytes.toByteArray();
    }

    private static byte[] buildRuntimeZip() throws IOException {
        String script = "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("bin/java.exe"));
        zip.write(script.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
