// Stand-in for FFmpegKit's FFmpegSession class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FFmpegSession {
    private final long sessionId;
    final FFmpegSessionCompleteCallback complete;
    final LogCallback log;
    final StatisticsCallback statistics;
    private final List<Log> logs = new ArrayList<>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private Process process;
    private boolean cancelled;

    FFmpegSession(long id, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        sessionId = id;
        this.complete = complete;
        this.log = log;
        this.statistics = statistics;
    }

    public long getSessionId() { return sessionId; }

    public SessionState getState() { return state; }

    public ReturnCode getReturnCode() { return returnCode; }

    public List<Log> getLogs() {
        synchronized (logs) { return new ArrayList<>(logs); }
    }

    void addLog(Log l) {
        synchronized (logs) { logs.add(l); }
    }

    /**
     * Cancel here signals the child ffmpeg process rather than using FFmpegKit's native cancel; a
     * cancel made before the process exists is applied when started() records it.
     */
    synchronized void started(Process p) {
        process = p;
        state = SessionState.RUNNING;
        if (cancelled) stop(p);
    }

    synchronized boolean isCancelled() { return cancelled; }

    void end(SessionState s, int code) {
        returnCode = new ReturnCode(code);
        state = s;
    }

    synchronized void cancel() {
        if (state == SessionState.COMPLETED || state == SessionState.FAILED) return;
        cancelled = true;
        if (process != null) stop(process);
    }

    // SIGTERM lets ffmpeg finish the output file (the handle keeps our pipes open); kill only if it hangs.
    private static void stop(Process p) {
        p.toHandle().destroy();
        Thread t = new Thread(() -> {
            try {
                if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
            } catch (InterruptedException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
