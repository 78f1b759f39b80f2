package net.fenmeno.haul;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs one of the stand-ins of stubs/ as its README says, and reads what it prints. */
final class Stub implements AutoCloseable {
    final Process process;
    final String url;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Stub(String name, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "stubs/" + name + ".java";
        System.arraycopy(args, 0, cmd, 2, args.length);
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        String first = next();
        url = first.substring(first.indexOf("http://"));
    }

    /** The next line the stand-in prints, waiting up to 30 s. */
    String next() throws Exception {
        String line = lines.poll(30, TimeUnit.SECONDS);
        if (line == null) throw new AssertionError("the stand-in printed nothing");
        return line;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
