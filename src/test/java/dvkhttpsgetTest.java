/*
 * Tests the dvkhttpsget downloader against a local HTTPS server whose self-signed certificate
 * keytool makes at startup. Five tests run main in a child JVM and check its stdout. notFound
 * calls the static dohttpsget methods in this JVM instead.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class dvkhttpsgetTest {
    /**
     * Six bytes in two lines, so each complete download should report a count of 6.
     */
    static final byte[] BODY = "ab\ncd\n".getBytes();
    /**
     * The same PKCS12 file serves as both key store and trust store. JAVA is the running JDK's bin
     * directory, used for keytool and java.
     */
    static final String KS = "target/test.p12", JAVA = System.getProperty("java.home") + "/bin/";
    static String url;

    // HTTPS server on localhost: /404, /chunked (no length), /slow (pauses 2.2 s), else the body with its length
    @BeforeClass
    public static void start() throws Exception {
        // Removes any earlier keystore so that -genkeypair does not clash with an existing alias
        // "t".
        new File(KS).delete();
        assertEquals(0, new ProcessBuilder(JAVA + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "t",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", KS, "-storepass", "secret")
                .inheritIO().start().waitFor());
        for (String s : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + s, KS);
            System.setProperty("javax.net.ssl." + s + "Password", "secret");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            boolean found = !path.equals("/404");
            // A length of -1 sends no body, 0 sends it chunked, and 6 sends a fixed length.
            x.sendResponseHeaders(found ? 200 : 404, !found ? -1 : path.equals("/chunked") ? 0 : BODY.length);
            if (found) {
                OutputStream os = x.getResponseBody();
                // Flushes the first byte before any pause, so the client holds 1 of 6 bytes while
                // /slow waits.
                os.write(BODY, 0, 1);
                os.flush();
                try {
                    if (path.equals("/slow")) Thread.sleep(2200);
                } catch (InterruptedException e) {
                }
                os.write(BODY, 1, BODY.length - 1);
            }
            x.close();
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    // runs main in a child JVM, as it calls System.exit; returns its stdout
    static String run(String... args) throws Exception {
        File out = new File("target/out.txt");
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA + "java", "-Dfile.encoding=UTF-8",
                "-Djavax.net.ssl.trustStore=" + KS, "-Djavax.net.ssl.trustStorePassword=secret",
                "-cp", System.getProperty("java.class.path"), "dvkhttpsget"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    @Test
    public void help() throws Exception {
        String out = run("-h");
        assertTrue(out, out.startsWith("usage:\nadb shell app_process   -D") && out.contains("\nadb shell app_process64 -D"));
    }

    @Test
    public void download() throws Exception {
        File f = new File("target/got");
        String out = run(url + "f", f.getPath());
        assertArrayEquals(BODY, Files.readAllBytes(f.toPath()));
        assertTrue(out, out.contains("总大小 6\n") && out.contains("总下载 6\n"));
    }

    @Test
    public void fetch() throws Exception {
        // For "ab\ncd\n" the expected stdout is "abcd\n": the line breaks are dropped and one
        // newline ends the output.
        assertEquals("abcd\n", run(url + "f"));
    }

    @Test
    public void totalSizeOnlyWithLength() throws Exception {
        String out = run(url + "chunked", "target/got");
        // With no Content-Length, the 总大小 line is expected to be absent while the downloaded count
        // stays 6.
        assertTrue(out, !out.contains("总大小") && out.contains("总下载 6\n"));
    }

    @Test
    public void progressAfterTwoSeconds() throws Exception {
        String out = run(url + "slow", "target/got");
        assertTrue(out, out.contains("已下载 6 字节(%100)\n"));
    }

    @Test
    public void notFound() {
        // The test expects 0 from the file-writing form and null from the returning form for a
        // 404.
        assertEquals(0, dvkhttpsget.dohttpsget(url + "404", "target/404"));
        assertNull(dvkhttpsget.dohttpsget(url + "404"));
    }
}
