// Stand-in for FFmpegKit's session-complete callback, for the stand-in that runs Debian's ffmpeg program.
package s0;

public interface c_2 {

    /** Called once ffmpeg has ended and the session's return code is set. */
    void a(a_2 session);
}
