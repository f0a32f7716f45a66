package com.ixsaro.android.coreweatheralert;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts stubs/server/WeatherServer in-process on localhost:8642, the address the app's URL
 * strings name, serving a fresh copy of stubs/server/data that a test may add alerts to.
 */
public class TestServer {

    public final File dataDir;
    private final HttpServer server;

    public TestServer() throws Exception {
        // Each instance gets its own temporary directory, so places rows and alerts added by one
        // test never reach another.
        dataDir = Files.createTempDirectory("weatherdata").toFile();
        File sample = new File("stubs/server/data");
        // The alerts directory starts empty, so only files passed to addSampleAlert are served.
        new File(dataDir, "alerts").mkdirs();
        for (String name : new String[] {"places.csv", "version.json"}) {
            Files.copy(new File(sample, name).toPath(), new File(dataDir, name).toPath());
        }
        // WeatherServer is in the default package, so it is reached by name.
        server = (HttpServer) Class.forName("WeatherServer")
                .getMethod("start", int.class, File.class).invoke(null, 8642, dataDir);
    }

    /** Copies one of the sample CAP files into the served alerts. */
    public void addSampleAlert(String fileName) throws Exception {
        // REPLACE_EXISTING lets a test add the same sample twice without failing.
        Files.copy(new File("stubs/server/data/alerts", fileName).toPath(),
                new File(dataDir, "alerts/" + fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void stop() {
        // stop(0) waits for no exchanges to finish, which frees port 8642 for the next instance.
        server.stop(0);
    }
}
