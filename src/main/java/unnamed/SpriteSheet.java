/*
 * Parses a binary sprite description from a MediaResource into flat short arrays and answers
 * indexed queries on them. After a header of one int and two bytes that must match fixed values,
 * the data holds source rectangles, then frames, then sequences, each list preceded by its count.
 * Every number is a big-endian int narrowed to short, so values outside -32768 to 32767 wrap. Each
 * frame and sequence array carries its own size and counts, which the accessors use to find its
 * sections. Any read or format error is caught and logged, leaving the sheet with whatever was
 * read before the failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteSheet {
   private short[][] sequences;
   private int sequenceCount;
   private short[][] frames;
   private int frameCount;
   private short[][] sourceRects;
   private int sourceRectCount;

   public SpriteSheet(MediaResource resource) {
      this.parse(resource);
   }

   void parse(MediaResource resource) {
      try {
          byte[] bytes = resource.getData();

         DataInputStream s = null;

         try {
            s = new DataInputStream(new ByteArrayInputStream(bytes));
            if (s.readInt() != 1397772888) {
               throw new Exception("invalid SpriteX format\n");
            }

            if (s.readByte() != 33) {
               throw new Exception("version no matching\n");
            }

            if (s.readByte() != 1) {
               throw new Exception("byte sequence error\n");
            }

            this.sourceRectCount = s.readInt();
            // Each source rectangle holds four values read in order, returned by getSourceX,
            // getSourceY, getSourceWidth and getSourceHeight.
            this.sourceRects = new short[this.sourceRectCount][4];

            for (int i = 0; i < this.sourceRectCount; ++i) {
               this.sourceRects[i][0] = (short) s.readInt();
               this.sourceRects[i][1] = (short) s.readInt();
               this.sourceRects[i][2] = (short) s.readInt();
               this.sourceRects[i][3] = (short) s.readInt();
            }

            this.frameCount = s.readInt();
            this.frames = new short[this.frameCount][];

            for (int i = 0; i < this.frameCount; ++i) {
               int blockCount = s.readInt();
               int stripCount = s.readInt();
               int pointCount = s.readInt();
               // Frame layout: eight header shorts (size, the three counts, then top, bottom,
               // left, right), four per block, four per strip, two per point; 2 blocks, 1 strip
               // and 3 points give 8 + 8 + 4 + 6 = 26.
               int size = 8 + blockCount * 4 + stripCount * 4 + pointCount * 2;
               this.frames[i] = new short[size];
               this.frames[i][0] = (short) size;
               this.frames[i][1] = (short) blockCount;
               this.frames[i][2] = (short) stripCount;
               this.frames[i][3] = (short) pointCount;
               this.frames[i][4] = (short) s.readInt();
               this.frames[i][5] = (short) s.readInt();
               this.frames[i][6] = (short) s.readInt();
               this.frames[i][7] = (short) s.readInt();
               int idx = 8;

               int k;
               for (k = 0; k < blockCount; ++k) {
                  this.frames[i][0 + idx] = (short) s.readInt();
                  this.frames[i][1 + idx] = (short) s.readInt();
                  this.frames[i][2 + idx] = (short) s.readInt();
                  this.frames[i][3 + idx] = (short) s.readInt();
                  idx += 4;
               }

               for (k = 0; k < stripCount; ++k) {
                  this.frames[i][0 + idx] = (short) s.readInt();
                  this.frames[i][1 + idx] = (short) s.readInt();
                  this.frames[i][2 + idx] = (short) s.readInt();
                  this.frames[i][3 + idx] = (short) s.readInt();
                  idx += 4;
               }

               for (k = 0; k < pointCount; ++k) {
                  this.frames[i][0 + idx] = (short) s.readInt();
                  this.frames[i][1 + idx] = (short) s.readInt();
                  idx += 2;
               }
            }

            this.sequenceCount = s.readInt();
            this.sequences = new short[this.sequenceCount][];

            for (int i = 0; i < this.sequenceCount; ++i) {
               int entryCount = s.readInt();
               // Only a flag of exactly 1 means wide; any other byte reads one value per entry.
               byte wide = s.readByte();
               int size;
               if (wide == 1) {
                  // Sequence layout: size, entry count, wide flag and id, then entries; three wide
                  // entries take 4 + 6 = 10 shorts, three narrow ones 4 + 3 = 7.
                  size = 4 + entryCount * 2;
               } else {
                  size = 4 + entryCount;
               }

               this.sequences[i] = new short[size];
               this.sequences[i][0] = (short) size;
               this.sequences[i][1] = (short) entryCount;
               this.sequences[i][2] = wide;
               this.sequences[i][3] = (short) s.readInt();
               int idx = 4;
               int k;
               if (wide == 1) {
                  for (k = 0; k < entryCount; ++k) {
                     this.sequences[i][idx] = (short) s.readInt();
                     this.sequences[i][idx + 1] = (short) s.readInt();
                     idx += 2;
                  }
               } else {
                  for (k = 0; k < entryCount; ++k) {
                     this.sequences[i][idx] = (short) s.readInt();
                     ++idx;
                  }
               }
            }
         } finally {
            if (s != null) {
                s.close();
               s = null;
            }

         }

      } catch (Exception e) {
         ErrorLog.logError(e);
      }
   }

   int[] getSequenceIds() {
      int count = this.getSequenceCount();
      int[] ids = new int[count];

      for (int i = 0; i < count; ++i) {
         ids[i] = this.getSequenceId(i);
      }

      return ids;
   }

   int getSequenceCount() {
      return this.sequenceCount;
   }

   /**
    * No index is checked; an index past the parsed counts throws ArrayIndexOutOfBoundsException.
    */
   int getSequenceLength(int sequence) {
      return this.sequences[sequence][1];
   }

   int getSequenceId(int sequence) {
      return this.sequences[sequence][3];
   }

   boolean isWideSequence(int sequence) {
      return this.sequences[sequence][2] == 1;
   }

   public int getSequenceValue(int sequence, int index) {
      // In a wide sequence each entry is a pair and only its first value is returned: index 2
      // reads slot 4 + 4 = 8.
      return this.isWideSequence(sequence) ? this.sequences[sequence][4 + index * 2] : this.sequences[sequence][4 + index];
   }

   int getSourceX(int sourceRect) {
      return this.sourceRects[sourceRect][0];
   }

   int getSourceY(int sourceRect) {
      return this.sourceRects[sourceRect][1];
   }

   int getSourceWidth(int sourceRect) {
      return this.sourceRects[sourceRect][2];
   }

   int getSourceHeight(int sourceRect) {
      return this.sourceRects[sourceRect][3];
   }

   int getFrameBlockCount(int frame) {
      return this.frames[frame][1];
   }

   int getFrameBlockX(int frame, int block) {
      // block << 2 is block times 4, the size of one block record after the eight header shorts.
      return this.frames[frame][8 + (block << 2)];
   }

   int getFrameBlockY(int frame, int block) {
      return this.frames[frame][8 + (block << 2) + 1];
   }

   int getFrameBlockWidth(int frame, int block) {
      return this.frames[frame][8 + (block << 2) + 2];
   }

   int getFrameBlockHeight(int frame, int block) {
      return this.frames[frame][8 + (block << 2) + 3];
   }

   public Point getBlockPoint(int frame, int point) {
      // Points follow all blocks and strips, two shorts each, so point 1 in a frame with 2 blocks
      // and 1 strip starts at 8 + 8 + 4 + 2 = 22.
      int idx = 8 + this.getFrameBlockCount(frame) * 4 + this.getFrameStripCount(frame) * 4 + point * 2;
      return new Point(this.frames[frame][idx], this.frames[frame][idx + 1]);
   }

   int getFrameStripCount(int frame) {
      return this.frames[frame][2];
   }

   public Rect getBlockRect(int frame, int block) {
      // Reads from the strip section: all block records are skipped, then block selects a
      // four-value strip record, so block 0 in a frame with 2 blocks starts at 8 + 8 = 16.
      int idx = 8 + (this.getFrameBlockCount(frame) << 2) + (block << 2);
      return new Rect(this.frames[frame][idx], this.frames[frame][idx + 1], this.frames[frame][idx + 2], this.frames[frame][idx + 3]);
   }

   public int getFrameTop(int frame) {
      return this.frames[frame][4];
   }

   public int getFrameBottom(int frame) {
      return this.frames[frame][5];
   }

   public int getFrameLeft(int frame) {
      return this.frames[frame][6];
   }

   public int getFrameRight(int frame) {
      return this.frames[frame][7];
   }

   public int getFrameWidth(int frame) {
      // Width and height are spans between the stored edges: left -8 and right 24 give 32.
      return this.getFrameRight(frame) - this.getFrameLeft(frame);
   }

   public int getFrameHeight(int frame) {
      return this.getFrameBottom(frame) - this.getFrameTop(frame);
   }

   public Rect getFrameRect(int frame) {
      int left = this.getFrameLeft(frame);
      int top = this.getFrameTop(frame);
      int width = this.getFrameWidth(frame);
      int height = this.getFrameHeight(frame);
      // The corner is the frame's left and top edge, which can be negative since the edges are
      // signed shorts.
      return new Rect(left, top, width, height);
   }
}
