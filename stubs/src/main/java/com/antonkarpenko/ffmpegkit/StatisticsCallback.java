// Stand-in for FFmpegKit's StatisticsCallback class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
