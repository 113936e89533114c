package com.varbto.utils.anr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's separate ANR/performance library (not served by any registry):
 * the stall files of one app, one folder per registered SDK id, one file per stall named by its
 * timestamp; stopMonitoring ends the watchdog.
 */
public class AnrHandler {

    private final File root;
    private final Runnable stopper;

    public AnrHandler(File root, Runnable stopper) {
        this.root = root;
        this.stopper = stopper;
    }

    public void stopMonitoring() {
        stopper.run();
    }

    /** The unsent stall files of an SDK id, oldest first. */
    public List<File> getAnrFileList(String sdkId) {
        File[] files = new File(root, sdkId).listFiles();
        List<File> list = new ArrayList<>();
        if (files == null) {
            return list;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        list.addAll(Arrays.asList(files));
        return list;
    }

    public File fileFor(int sdkId, long timestamp) {
        File dir = new File(root, String.valueOf(sdkId));
        dir.mkdirs();
        return new File(dir, String.valueOf(timestamp));
    }
}
