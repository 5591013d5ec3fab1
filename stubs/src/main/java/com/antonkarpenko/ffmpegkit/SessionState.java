// Stand-in for FFmpegKit's SessionState class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

public enum SessionState { CREATED, RUNNING, FAILED, COMPLETED }
