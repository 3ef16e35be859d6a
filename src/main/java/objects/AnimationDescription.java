/*
 * Reads one 40-byte little-endian animation record from a byte buffer at a given offset; the
 * constructor decodes the header fields in order, getSize reports the bytes the header takes, and
 * setData, called after construction, copies the frame bitmaps found at anim_adr into animdata.
 */
package objects;

public class AnimationDescription {
	
	public int addr;	
	public int anim_adr;
	public int time_between_frames;
	public byte num_frames;
	public byte xx1;
	public byte xx2;
	public byte xx3;
	public int xx4;
	public int time_before_exit;
	public int xx5;
	public int xx6;
	public int width;
	public int height;
	public int xx8;
	public byte[] animdata;
	
	public AnimationDescription(){
	}
	public AnimationDescription(int addr, byte[] buf){
		// The start of the record is kept in the field; the parameter addr then serves as a moving
		// read cursor, so the header offsets are 0, 4, 8 to 11, 12, 16, 20, 24, 28, 32 and 36,
		// ending at 40 as getSize reports.
		this.addr = addr;
		animdata = null;
		anim_adr = getLong(addr, buf); addr+=4;
		time_between_frames = getLong(addr, buf); addr+=4;
		num_frames = getByte(addr, buf); addr+=1;
		xx1 = getByte(addr, buf); addr+=1;
		xx2 = getByte(addr, buf); addr+=1;
		xx3 = getByte(addr, buf); addr+=1;
		// time_before_exit is read at offset 12, before xx4 at 16, though xx4 is declared first.
		time_before_exit = getLong(addr, buf); addr+=4;
		xx4 = getLong(addr, buf); addr+=4;
		xx5 = getLong(addr, buf); addr+=4;
		xx6 = getLong(addr, buf); addr+=4;
		width = getLong(addr, buf); addr+=4;
		height = getLong(addr, buf); addr+=4;
		xx8 = getLong(addr, buf); addr+=4;
	}
	public int getSize(){
		return 40;
	}
	
	public void setData(byte[] buf){
		// num_frames frames, read unsigned, of width*height/8 bytes each
		animdata = new byte[(num_frames & 0xFF) * width * height / 8];
		System.arraycopy(buf, anim_adr, animdata, 0, animdata.length);
	}
	
	// little-endian 32-bit value
	private int getLong(int addr, byte[] buf){
		return (buf[addr] & 0xFF) | ((buf[addr+1] & 0xFF) << 8) | ((buf[addr+2] & 0xFF) << 16) | ((buf[addr+3] & 0xFF) << 24);
	}

	private byte getByte(int addr, byte[] buf){
		return buf[addr];
	}

	
}
