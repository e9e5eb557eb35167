/*
 * Stand-in for AWS's Kinesis recorder (the Kinesis stream is a server that can't be had): saved
 * records wait in <directory>/saved-<stream>; submitting delivers them to the stream, which here
 * is the file <directory>/<stream>, one record a line.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class KinesisRecorder {

    private static final String SAVED = "saved-";

    private final File directory;

    /**
     * Region and credentials are ignored. AWS's recorder uses them to reach the stream, while here
     * nothing leaves the directory.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.directory = directory;
        directory.mkdirs();
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        append(new File(directory, SAVED + streamName), data);
    }

    public synchronized void submitAllRecords() {
        final File[] saved = directory.listFiles();
        if (saved == null) {
            return;
        }
        for (File file : saved) {
            if (file.getName().startsWith(SAVED)) {
                try {
                    final byte[] records = Files.readAllBytes(file.toPath());
                    append(new File(directory, file.getName().substring(SAVED.length())), null, records);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                file.delete();
            }
        }
    }

    private static void append(File file, byte[] record) {
        append(file, record, "\n".getBytes());
    }

    private static void append(File file, byte[]... parts) {
        try {
            final OutputStream out = new FileOutputStream(file, true);
            try {
                for (byte[] part : parts) {
                    if (part != null) {
                        out.write(part);
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
