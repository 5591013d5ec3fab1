// Stand-in for FFmpegKit's ReturnCode class that runs Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit;

/**
 * FFmpegKit's SUCCESS and CANCEL constants are absent here.
 */
public class ReturnCode {
    private final int value;

    public ReturnCode(int value) { this.value = value; }

    public int getValue() { return value; }

    public static boolean isSuccess(ReturnCode c) { return c != null && c.value == 0; }

    public static boolean isCancel(ReturnCode c) { return c != null && c.value == 255; }

    @Override
    public String toString() { return String.valueOf(value); }
}
