// Stand-in for Fiksu's integration error (see FiksuTrackingManager).
package com.fiksu.asotracking;

public class FiksuIntegrationError extends RuntimeException {

    public FiksuIntegrationError(String message) {
        super(message);
    }
}
