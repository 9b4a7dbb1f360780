// Stand-in for an FFmpegKit session option, for the stand-in that runs Debian's ffmpeg program; it declares nothing.
package s0;

public interface b_2 {
}
