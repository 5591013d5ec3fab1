// Stand-in for FFmpegKit's Statistics class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public class Statistics {
    private final long sessionId;
    private final double time;

    Statistics(long sessionId, double time) { this.sessionId = sessionId; this.time = time; }

    public long getSessionId() { return sessionId; }

    public double getTime() { return time; }
}
