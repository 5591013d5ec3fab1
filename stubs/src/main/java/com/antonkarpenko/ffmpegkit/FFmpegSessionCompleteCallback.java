// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
