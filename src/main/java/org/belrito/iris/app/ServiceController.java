package org.belrito.iris.app;

/** Starts and stops the app's background services (the services themselves come with later issues). */
public class ServiceController {

    private boolean running;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
