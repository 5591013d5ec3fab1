// Stand-in for FFmpegKit's Log class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public class Log {
    private final long sessionId;
    private final String message;

    Log(long sessionId, String message) { this.sessionId = sessionId; this.message = message; }

    public long getSessionId() { return sessionId; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return message; }
}
