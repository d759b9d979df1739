package com.melrania;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FPCountDownLatch extends CountDownLatch{

    private static final String TAG = "FPCountDownLatch";
    final long kLongerThanExpected = 500; // ms
    final long kWayTooLong = 2000; // ms
    final long kWait = 1500; // ms

    private String mName = "";

    public FPCountDownLatch( String name, int count ) {
        super(count);

        mName = name;
    }

    /**
     * Waits at most kWait (1500 ms) and returns whether or not the count reached zero. It logs an
     * error only when the wait exceeds 500 ms.
     */
    public void awaitWithWarnings() {
        long startTime = System.currentTimeMillis();

        try {
            super.await(kWait, TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException e) {
            FPAPI.get().fpLog('d', TAG, "FPCountDownLatch Interrupted: " + mName);
            e.printStackTrace();
        }

        // Log results
        long runTime = System.currentTimeMillis() - startTime;

        if ( runTime > kLongerThanExpected ) {
            FPAPI.get().fpLog('e', TAG, "FPCountDownLatch <"+mName+"> took <"+runTime+"> milliseconds to finish.  This is slower than expected.");
        }
    }
}
