package app.net2;

import app.util.NamedThreadFactory;

import java.util.concurrent.Executors;

public final class NetworkExecutors {
    static {
        // Runs once, when this class is first loaded.
        Executors.newFixedThreadPool(5, new NamedThreadFactory(2));
    }
}
