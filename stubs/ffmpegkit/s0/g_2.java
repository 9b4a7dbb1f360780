// Stand-in for FFmpegKit's return code, for the stand-in that runs Debian's ffmpeg program.
package s0;

public class g_2 {

    public final int a;

    public g_2(int a) {
        this.a = a;
    }
}
