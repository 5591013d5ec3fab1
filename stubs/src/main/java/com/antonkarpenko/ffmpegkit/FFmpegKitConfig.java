// Stand-in for FFmpegKit's FFmpegKitConfig class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public final class FFmpegKitConfig {
    static volatile LogCallback logCallback;
    static volatile StatisticsCallback statisticsCallback;

    public static void enableLogCallback(LogCallback c) { logCallback = c; }

    public static void enableStatisticsCallback(StatisticsCallback c) { statisticsCallback = c; }
}
