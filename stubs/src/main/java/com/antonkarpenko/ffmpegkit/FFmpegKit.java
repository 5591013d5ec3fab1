// Stand-in for FFmpegKit's FFmpegKit class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegKit {
    private static final AtomicLong IDS = new AtomicLong();
    private static final LinkedList<FFmpegSession> SESSIONS = new LinkedList<>();
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private FFmpegKit() {}

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback complete,
                                             LogCallback log, StatisticsCallback statistics) {
        FFmpegSession s = create(complete, log, statistics);
        String[] args = split(command);
        Thread t = new Thread(() -> run(s, args), "ffmpeg-" + s.getSessionId());
        t.setDaemon(true);
        t.start();
        return s;
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession s = create(null, null, null);
        run(s, arguments);
        return s;
    }

    public static void cancel(long sessionId) {
        for (FFmpegSession s : listSessions()) if (s.getSessionId() == sessionId) s.cancel();
    }

    public static void cancel() {
        for (FFmpegSession s : listSessions()) s.cancel();
    }

    public static List<FFmpegSession> listSessions() {
        synchronized (SESSIONS) { return new ArrayList<>(SESSIONS); }
    }

    private static FFmpegSession create(FFmpegSessionCompleteCallback c, LogCallback l, StatisticsCallback st) {
        FFmpegSession s = new FFmpegSession(IDS.incrementAndGet(), c, l, st);
        synchronized (SESSIONS) {
            SESSIONS.add(s);
            if (SESSIONS.size() > 50) SESSIONS.removeFirst();
        }
        return s;
    }

    // Split on spaces outside quotes; quotes group and are dropped.
    static String[] split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        char quote = 0;
        boolean any = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else b.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                any = true;
            } else if (c == ' ') {
                if (any || b.length() > 0) out.add(b.toString());
                b.setLength(0);
                any = false;
            } else b.append(c);
        }
        if (any || b.length() > 0) out.add(b.toString());
        return out.toArray(new String[0]);
    }

    /**
     * Unlike FFmpegKit, which runs its bundled native library in-process, this stub starts the
     * ffmpeg found on PATH as a child process, with stdin from /dev/null and stderr merged into
     * the output it reads.
     */
    private static void run(FFmpegSession s, String[] args) {
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add("ffmpeg");
            cmd.addAll(Arrays.asList(args));
            Process p = new ProcessBuilder(cmd)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .start();
            s.started(p);
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int c; (c = r.read()) != -1; ) {
                if (c == '\r' || c == '\n') line(s, b); else b.append((char) c);
            }
            line(s, b);
            int e = p.waitFor();
            s.end(SessionState.COMPLETED, e == 0 ? 0 : s.isCancelled() ? 255 : e);
        } catch (Exception e) {
            s.end(SessionState.FAILED, 1);
        }
        if (s.complete != null) safely(() -> s.complete.apply(s));
    }

    // Like FFmpegKit, an exception thrown by a callback is logged and the session goes on.
    private static void safely(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            android.util.Log.e("ffmpeg-kit", "Exception thrown inside a callback", e);
        }
    }

    private static void line(FFmpegSession s, StringBuilder b) {
        if (b.length() == 0) return;
        Log l = new Log(s.getSessionId(), b.toString());
        b.setLength(0);
        s.addLog(l);
        LogCallback g = FFmpegKitConfig.logCallback;
        if (s.log != null) safely(() -> s.log.apply(l));
        if (g != null) safely(() -> g.apply(l));
        Matcher m = TIME.matcher(l.getMessage());
        if (!m.find()) return;
        // Statistics here come only from parsing time= in log lines: "time=00:01:02.50" gives 62.5
        // s, passed on as 62500 ms. FFmpegKit's other statistics fields are absent.
        double sec = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Double.parseDouble(m.group(3));
        Statistics st = new Statistics(s.getSessionId(), Math.round(sec * 1000));
        StatisticsCallback gs = FFmpegKitConfig.statisticsCallback;
        if (s.statistics != null) safely(() -> s.statistics.apply(st));
        if (gs != null) safely(() -> gs.apply(st));
    }
}
