/*
 * Reads bytes, big-endian shorts, chars and ints from an array at a moving position. No bounds
 * check is made beyond the array's own.
 */
package unnamed;

public class ByteReader
{
  private byte[] data;
  private int position;
  
  public ByteReader(byte[] data)
  {
    this.data = data;
    reset();
  }
  
  public void reset()
  {
    this.position = 0;
  }
  
  public void close()
  {
    this.data = null;
  }
  
  public byte readByte()
  {
    byte result = this.data[this.position];
    this.position += 1;
    return result;
  }
  
  public short readShort()
  {
    // Negative bytes get 256 added so that each one is 0..255 before combining; 0x01 and 0xFF give
    // 1*256 + 255 = 511.
    short high = this.data[this.position];
    short low = this.data[(this.position + 1)];
   
    if (high < 0) {
      high = (short)(high + 256);
    }
    if (low < 0) {
      low = (short)(low + 256);
    }
    // The short cast makes a high byte of 128 or more give a negative result.
    short result = (short)(high << 8 | low);
  
    this.position += 2;
    return result;
  }
  
  public char readChar()
  {
    return (char)readShort();
  }
  
  public int readInt()
  {
    int b0 = this.data[this.position];
    int b1 = this.data[(this.position + 1)];
    int b2 = this.data[(this.position + 2)];
    int b3 = this.data[(this.position + 3)];
    
    if (b0 < 0) {
      b0 += 256;
    }
    if (b1 < 0) {
      b1 += 256;
    }
    if (b2 < 0) {
      b2 += 256;
    }
    if (b3 < 0) {
      b3 += 256;
    }
    // The same unsigned fix is applied to each of the four bytes; a first byte of 128 or more
    // yields a negative int.
    int result = b0 << 24 | b1 << 16 | b2 << 8 | b3;
    
    this.position += 4;
    return result;
  }
  
  public boolean isAtEnd()
  {
    return this.position >= this.data.length;
  }
}
