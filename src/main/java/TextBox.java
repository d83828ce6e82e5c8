/*
 * Keeps text as a doubly linked list of wrapped lines and draws a scrolling window of them with
 * MIDP Graphics. Text comes in through addLine, either directly or from a resource stream of
 * count-prefixed flag/UTF records. It is wrapped character by character to the box width, and each
 * wrapped line refers to a range of the shared source string. scrollDown and scrollUp move top and
 * topIndex together, and paint uses them to choose the first drawn line and to place the scroll
 * bar thumb. paint draws a bar only for scrollable boxes whose lines exceed the visible count.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {
   private Font font;
   public int width;
   /**
    * X offset of the scroll bar's right edge; the constructor sets it to the full width, before
    * the 10-pixel reserve is taken from width.
    */
   public int barX;
   public int height;
   private boolean scrollable;
   private int red;
   private int green;
   private int blue;
   /**
    * head and tail bound the line list; addLine appends at tail, and clear unlinks every node.
    */
   private LineNode head;
   private LineNode tail;
   /**
    * First line to draw; topIndex is kept as its zero-based position in the list.
    */
   private LineNode top;
   public int lineCount;
   public int topIndex;
   private static Image scrollIcon;
   /**
    * Pixel offset added to the first drawn line's y; paint skips any line that ends above the box.
    */
   public int scrollPixels;
   /**
    * 16 keeps lines at the top and 32 centers them vertically; for other values the clip is not
    * shifted by offsetX.
    */
   public int alignment;

   public TextBox(int width, int height, Font font, boolean scrollable) {
      this.font = font;
      this.width = width;
      this.barX = width;
      this.height = height;
      this.blue = 255;
      this.green = 255;
      this.red = 255;
      this.alignment = 16;
      this.scrollable = scrollable;
      if(this.scrollable) {
         // leave room for the scroll bar
         this.width -= 10;
      }

      // scrollIcon is static, so it is loaded once and shared by every TextBox.
      if(scrollIcon == null) {
         scrollIcon = MainMIDlet.loadImage(172);
      }

   }

   public final void loadFromResource(String name) {
      DataInputStream in;
      // A missing resource leaves the box unchanged.
      if((in = Assets.instance.openResource(name)) != null) {
         this.readLines(in);
         Assets.instance.close(in);
      }
   }

   /**
    * Reads an int count, then count records of int flags and a UTF string, each passed to addLine.
    * A count of zero or less adds nothing, and an IOException ends reading silently, keeping the
    * lines already added.
    */
   public final void readLines(DataInputStream in) {
      try {
         int count = in.readInt();

         while(count > 0) {
            int flags = in.readInt();
            String text = in.readUTF();
            this.addLine(text, flags);
            --count;
         }
      } catch (IOException e) {
      }
   }

   public final int getLineHeight() {
      // The 2 extra pixels leave one pixel above and below the text, which paint draws at lineY +
      // 1.
      return this.font.getHeight() + 2;
   }

   /**
    * Unlinks each node so none keeps references to others, then resets the scroll position along
    * with the list.
    */
   public final void clear() {
      LineNode node = this.head;

      LineNode next;
      for(; node != null; node = next) {
         next = node.next;
         node.next = null;
         node.prev = null;
      }

      this.top = null;
      this.tail = null;
      this.head = null;
      this.lineCount = 0;
      this.topIndex = 0;
   }

   public final void setColor(int red, int green, int blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
   }

   // Splits the text into lines that fit the box width and appends them.
   public final void addLine(String text, int flags) {
      // Every wrapped line keeps the same text and flags and differs only in start and length.
      int length = text.length();
      int index = 0;
      int lineWidth = 0;
      int start = 0;
      int count = 0;

      while(true) {
         char ch;
         // A leading space moves start forward. The decrement cancels the later increment, so
         // count stays unchanged. An empty text has no character to read and ends as an empty line.
         if(length == 0) {
            --index;
            --count;
         } else if((ch = text.charAt(index)) == ' ' && lineWidth == 0) {
            // skip spaces at the start of a line
            ++start;
            --count;
         } else {
            lineWidth += this.font.charWidth(ch);
         }

         // The current character caused the overflow. The line closes with count characters, which
         // excludes it, and index is not advanced, so continue reprocesses it as the next line's
         // first character. E.g. width 20, 6-pixel characters, "abcdef": d brings 24 > 20, giving
         // start 0, length 3, then d to f form start 3, length 3.
         if(lineWidth > this.width) {
            LineNode node;
            (node = new LineNode(this, null)).text = text;
            node.start = start;
            node.length = count;
            node.flags = flags;
            // An empty list also gets its top set here, so the first line added is the first
            // shown; later appends leave top in place.
            if(this.tail == null) {
               this.top = node;
               this.tail = node;
               this.head = node;
            } else {
               node.prev = this.tail;
               this.tail.next = node;
               this.tail = node;
            }

            // the current character starts the next line
            lineWidth = 0;
            start = index;
            count = 0;
            ++this.lineCount;
            continue;
         }

         ++index;
         ++count;
         // The end of the text closes the last line, so each call adds at least one line, even for
         // empty text.
         if(index >= length) {
            LineNode node;
            (node = new LineNode(this, null)).text = text;
            node.start = start;
            node.length = count;
            node.flags = flags;
            if(this.tail == null) {
               this.top = node;
               this.tail = node;
               this.head = node;
            } else {
               node.prev = this.tail;
               this.tail.next = node;
               this.tail = node;
            }

            ++this.lineCount;
            return;
         }
      }
   }

   /**
    * Returns how many lines top actually moved, which may be fewer than asked; zero or negative
    * requests move nothing.
    */
   public final int scrollDown(int lines) {
      int scrolled = 0;
      if(this.top != null) {
         while(lines > 0) {
            // Stops at the last line, or once a full window of height / lineHeight lines lies
            // below top. E.g. 10 lines, height 40, lineHeight 10: topIndex stops at 6.
            if(this.top.next == null || this.topIndex >= this.lineCount - this.height / this.getLineHeight()) {
               break;
            }

            this.top = this.top.next;
            --lines;
            ++this.topIndex;
            ++scrolled;
         }
      }

      return scrolled;
   }

   /**
    * Mirrors scrollDown, stopping at the first line, and returns the lines moved.
    */
   public final int scrollUp(int lines) {
      int scrolled = 0;
      if(this.top != null) {
         while(lines > 0) {
            if(this.top.prev == null || this.topIndex <= 0) {
               break;
            }

            this.top = this.top.prev;
            --lines;
            --this.topIndex;
            ++scrolled;
         }
      }

      return scrolled;
   }

   public final void paint(Graphics g, int x, int y) {
      if(this.lineCount > 0) {
         // The caller's clip and color are saved so they can be restored before the scroll bar is
         // drawn.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int savedRed = g.getRedComponent();
         int savedGreen = g.getGreenComponent();
         int savedBlue = g.getBlueComponent();
         g.setClip(x, y, this.width - 1, this.height - 1);
         g.setFont(this.font);
         g.setColor(this.red, this.green, this.blue);
         int lineHeight = this.getLineHeight();
         int offsetY = 0;
         int showBar;
         int offsetX;
         // When all lines of a scrollable box fit, no bar is drawn and the text shifts 5 pixels
         // right instead.
         if(this.scrollable) {
            if(this.lineCount > this.height / lineHeight) {
               showBar = 1;
               offsetX = 0;
            } else {
               showBar = 0;
               offsetX = 5;
            }
         } else {
            showBar = 0;
            offsetX = 0;
         }

         if(this.alignment == 16) {
            g.setClip(x + offsetX, y, this.width - 1, this.height - 1);
         } else if(this.alignment == 32) {
            // center the visible lines vertically
            int visible = this.lineCount;
            if(this.lineCount > this.height / lineHeight) {
               visible = this.height / lineHeight;
            }

            // E.g. height 50, lineHeight 12 and 2 lines: offsetY = (50 - 24) / 2 = 13.
            offsetY = (this.height - visible * lineHeight) / 2;
            g.setClip(x + offsetX, y + offsetY, this.width - 1, visible * lineHeight - 1);
         }

         // lineY can start negative, so partly hidden lines at the top are still drawn.
         int lineY = this.scrollPixels;
         LineNode node = this.top;

         for(; lineY < this.height && node != null; lineY += lineHeight, node = node.next) {
            if(lineY + lineHeight > 0) {
               if((node.flags & 256) != 0) {
                  // highlighted line: filled background, white text
                  g.setColor(this.red, this.green, this.blue);
                  // The 1-pixel side columns are one pixel shorter at top and bottom than the
                  // middle fill, which cuts the corners of the highlight.
                  g.fillRect(x + offsetX, y + lineY + offsetY + 1, 1, lineHeight - 2);
                  g.fillRect(x + offsetX + 1, y + lineY + offsetY, this.width - 2, lineHeight);
                  g.fillRect(x + offsetX + this.width - 1, y + lineY + offsetY + 1, 1, lineHeight - 2);
                  g.setColor(255, 255, 255);
               } else {
                  g.setColor(this.red, this.green, this.blue);
               }

               // Anchors 20, 17 and 24 are Graphics.TOP combined with LEFT, HCENTER and RIGHT; a
               // line with none of bits 1, 2 or 4 draws no text.
               if((node.flags & 1) != 0) {
                  g.drawSubstring(node.text, node.start, node.length, x + offsetX, y + lineY + offsetY + 1, 20);
               } else if((node.flags & 2) != 0) {
                  g.drawSubstring(node.text, node.start, node.length, x + this.width / 2 + offsetX, y + lineY + offsetY + 1, 17);
               } else if((node.flags & 4) != 0) {
                  g.drawSubstring(node.text, node.start, node.length, x + this.width + offsetX, y + lineY + offsetY + 1, 24);
               }
            }
         }

         // The bar lies right of the text clip, so the caller's clip is restored before it is
         // drawn.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         g.setColor(savedRed, savedGreen, savedBlue);
         int trackHeight;
         int thumbHeight;
         // Thumb size is the visible share of the track, clamped between 1 and trackHeight;
         // lineCount is above zero here, so the division cannot be by zero. E.g. height 100,
         // lineHeight 10, 40 lines: track 86, thumb 86 * 10 / 40 = 21.
         if((thumbHeight = (trackHeight = this.height - 14) * (this.height / lineHeight) / this.lineCount) > trackHeight) {
            thumbHeight = trackHeight;
         } else if(thumbHeight == 0) {
            thumbHeight = 1;
         }

         int thumbY = trackHeight * this.topIndex / this.lineCount;
         // Once the last line is visible, the thumb is pinned to the track end so rounding cannot
         // leave a gap; with the numbers above, topIndex 30 gives thumbY 65.
         if(this.topIndex + this.height / lineHeight >= this.lineCount) {
            thumbY = trackHeight - thumbHeight;
         }

         if(showBar != 0) {
            // barX - 7 puts the 7-pixel-wide bar against the full width, inside the 10 pixels the
            // constructor reserved.
            GameCanvas.drawImageClipped(g, x + this.barX - 7, y, scrollIcon, 0, 0, 7, 6);
            GameCanvas.drawImageClipped(g, x + this.barX - 7, y + this.height - 6, scrollIcon, 7, 0, 7, 6);
            g.setColor(73, 73, 85);
            g.fillRect(x + this.barX - 7, y + 7, 7, trackHeight);
            g.setColor(181, 109, 0);
            g.drawRect(x + this.barX - 6, y + thumbY + 8, 4, thumbHeight - 3);
            // The inner fill is drawn only when the thumb is tall enough for its outline to
            // enclose it.
            if(thumbHeight > 4) {
               g.setColor(255, 182, 0);
               g.fillRect(x + this.barX - 5, y + thumbY + 9, 3, thumbHeight - 4);
            }
         }
      }

   }
}
