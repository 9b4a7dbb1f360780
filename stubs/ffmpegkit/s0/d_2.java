// Stand-in for FFmpegKit's log callback, for the stand-in that runs Debian's ffmpeg program.
package s0;

public interface d_2 {

    /** Called with each line ffmpeg prints, without its line end. */
    void a(String line);
}
