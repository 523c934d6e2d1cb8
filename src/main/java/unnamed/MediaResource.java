/*
 * Holds a raw byte buffer and decodes it on request into an image, a sprite or a MIDI player. Each
 * converter reads the bytes through a new stream, reports any exception to the error log and
 * returns null, so callers must check for null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MediaResource
{
  private byte[] data;
  private int size;
  private short refCount;

  /**
   * The di argument isn't kept, and refCount starts at 0 and is only read by toString.
   */
  MediaResource(byte[] data, byte di, int memSize)
  {
    this.data = data;
    this.size = memSize;
    this.refCount = 0;
  }

  /**
   * The buffer is decoded again on every call, so each call returns a new image.
   */
  public Image toImage() {
    Image image = null;
    try {
      DataInputStream inp = new DataInputStream(new ByteArrayInputStream(this.data));
      image = Image.createImage(inp);
      inp.close();
      inp = null;
    } catch (Exception e) {
      ErrorLog.report(e);
    }
    return image;
  }

  public ImageSprite toEffectData() {
    ImageSprite data = null;
    try {
      DataInputStream inp = new DataInputStream(new ByteArrayInputStream(this.data));
      data = ImageSprite.createFromStream(inp);
      inp.close();
      inp = null;
    } catch (Exception e) {
      ErrorLog.report(e);
    }
    return data;
  }

  public Player toPlayer() {
    Player player = null;
    try {
      DataInputStream inp = new DataInputStream(new ByteArrayInputStream(this.data));
      // The bytes are always treated as MIDI content, whatever the data holds.
      player = Manager.createPlayer(inp, "audio/midi");
      inp.close();
      inp = null;
    } catch (Exception e) {
      ErrorLog.report(e);
    }
    return player;
  }

  /**
   * Returns the stored array itself, so changes made by the caller show up here.
   */
  public byte[] getData() {
    return this.data;
  }

  public String toString() { StringBuffer buf = new StringBuffer();
    buf.append('[');
    buf.append("refCount=");
    buf.append(this.refCount);
    buf.append(", buffer=");
    // A byte array prints as its type and identity hash, not as its contents.
    buf.append(this.data);
    buf.append(", memSize=");
    buf.append(this.size);
    buf.append(']');
    return buf.toString();
  }
}
