/*
 * A small working replacement, written for this project, for the header data of the buffered MPEG audio
 * header reader of the javazoom library (no served package has this buffered package).
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_mode = 0;
	public int h_sample_frequency = 0;
}
