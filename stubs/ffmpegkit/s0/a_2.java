// Stand-in for an FFmpegKit session: r0.t runs it with Debian's ffmpeg program.
package s0;

public class a_2 {

    public final String[] args;
    public final d_2 lineCallback;
    public final c_2 completeCallback;
    /** All that ffmpeg printed so far, its standard output and error together. */
    public final StringBuffer output = new StringBuffer();
    /** The return code (255 when cancelled); null until ffmpeg ends, and when it cannot start. */
    public volatile g_2 j;

    /** The b_2 carries nothing here. */
    public a_2(String[] args, b_2 options, d_2 lineCallback, c_2 completeCallback) {
        this.args = args;
        this.lineCallback = lineCallback;
        this.completeCallback = completeCallback;
    }

    public String f() {
        return output.toString();
    }
}
