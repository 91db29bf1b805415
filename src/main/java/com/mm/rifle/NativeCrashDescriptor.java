/*
 * Immutable holder of three values fixed by the constructor, with getters and a toString that puts
 * the name and path in single quotes.
 */
package com.mm.rifle;

/**
 * A native crash as the library rifle reports it: the crashing thread and its dump file.
 */
public class NativeCrashDescriptor {
    private final String threadName;
    private final long threadId;
    private final String dumpFilePath;

    public NativeCrashDescriptor(String threadName, long threadId, String dumpFilePath) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.dumpFilePath = dumpFilePath;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getDumpFilePath() {
        return dumpFilePath;
    }

    @Override
    public String toString() {
        // For example, ("main", 1, "d.dmp") prints as NativeCrashDescriptor{threadName='main',
        // threadId=1, dumpFilePath='d.dmp'}.
        return "NativeCrashDescriptor{" +
                "threadName='" + threadName + '\'' +
                ", threadId=" + threadId +
                ", dumpFilePath='" + dumpFilePath + '\'' +
                '}';
    }
}
