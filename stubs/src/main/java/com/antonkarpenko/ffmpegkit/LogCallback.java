// Stand-in for FFmpegKit's LogCallback class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
