/*
 * Parses a binary animation description into part rectangles, sprites and frame lists, then loads
 * the images they point into, and draws one sprite by blitting its parts. loadFromResource reads
 * and decompresses a resource and passes the bytes to loadFromBytes, which streams them through
 * readFrom. readFrom fills the tables in a fixed order: part groups, sprites with their
 * rectangles, canvas size, then actions. A sprite is a list of slots, and each slot names an image
 * index, a part in that group, a transform and an offset. draw resolves each slot through parts
 * and images, so group order must match the order of imagePaths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationSet
{
  public int groupCount;
  public int[] partCounts;
  /**
   * parts[g][p] is part p of group g, and partCounts[g] holds its length. draw uses a slot's image
   * index as g, so the rectangles in group g must lie inside images[g].
   */
  public FramePart[][] parts;

  public int     spriteCount;
  public SlotTable[] sprites;

  public int     actionCount;
  public FrameData[]  actions;

  public int canvasWidth;
  public int canvasHeight;
  public Image[] images;

  /**
   * Static and shared, so each successful parse replaces it with the latest set's per-action byte.
   * Entry i belongs to actions[i].
   */
  public static int[] frameTimes;
  /**
   * Returns null when parsing fails, and otherwise the fully built set with its images loaded.
   */
  public static AnimationSet loadFromBytes(byte[] data, String[] imagePaths)
  {
    AnimationSet animationSet = null;
    ByteArrayInputStream dataStream = new ByteArrayInputStream(data);

    if (dataStream != null)
    {
      animationSet = readFrom(dataStream, imagePaths);
      try
      {
        dataStream.close();
        dataStream = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return animationSet;
  }

  /**
   * Reads big-endian fields in one fixed order with no markers, so one wrong field width shifts
   * everything after it.
   */
  private static AnimationSet readFrom(InputStream inputStream, String[] imagePaths)
  {
    AnimationSet animationSet = new AnimationSet();
    int groupIndex = 0;
    int partIndex = 0;
    int spriteIndex = 0;
    int actionIndex = 0;
    int itemIndex = 0;
    try
    {
      DataInputStream dataInputStream = new DataInputStream(inputStream);

      //Part table.
      animationSet.groupCount = dataInputStream.readByte();
      // groupCount comes from a signed byte, so a stored value above 127 is negative. That makes
      // this allocation throw, and the catch below turns it into a null result.
      animationSet.partCounts = new int[animationSet.groupCount];
      animationSet.parts = new FramePart[animationSet.groupCount][];

      for (groupIndex = 0; groupIndex < animationSet.groupCount; groupIndex++)
      {
        //partCount, then sourceX, sourceY, width, height of each part
        animationSet.partCounts[groupIndex] = dataInputStream.readShort();
        animationSet.parts[groupIndex] = new FramePart[animationSet.partCounts[groupIndex]];

        for (partIndex = 0; partIndex < animationSet.partCounts[groupIndex]; partIndex++)
        {
          animationSet.parts[groupIndex][partIndex] = new FramePart();
          animationSet.parts[groupIndex][partIndex].srcX = dataInputStream.readShort();
          animationSet.parts[groupIndex][partIndex].srcY = dataInputStream.readShort();
          // The & 0xFF mask reads the size as unsigned 0..255. A stored byte 0xC8 becomes 200
          // instead of -56.
          animationSet.parts[groupIndex][partIndex].width = dataInputStream.readByte() & 0xFF;
          animationSet.parts[groupIndex][partIndex].height = dataInputStream.readByte() & 0xFF;
        }
      }

      //Sprite table.
      animationSet.spriteCount = dataInputStream.readShort();
      animationSet.sprites = new SlotTable[animationSet.spriteCount];

      for (spriteIndex = 0; spriteIndex < animationSet.spriteCount; spriteIndex++)
      {
        // Each slot record that follows takes 8 bytes: an unsigned byte image index, a short part
        // index, an unsigned byte transform, and two short offsets.
        int slotCount = dataInputStream.readByte() & 0xFF;
        animationSet.sprites[spriteIndex] = new SlotTable(slotCount);
        SlotTable spriteSlotTable = animationSet.sprites[spriteIndex];

        for (itemIndex = 0; itemIndex < spriteSlotTable.size; itemIndex++)
        {
          spriteSlotTable.imageIndices[itemIndex] = dataInputStream.readByte() & 0xFF;
          spriteSlotTable.partIndices[itemIndex] = dataInputStream.readShort();
          spriteSlotTable.transforms[itemIndex] = dataInputStream.readByte() & 0xFF;
          spriteSlotTable.xOffsets[itemIndex] = dataInputStream.readShort();
          spriteSlotTable.yOffsets[itemIndex] = dataInputStream.readShort();
        }

        spriteSlotTable.hasPrimaryRect = dataInputStream.readBoolean();
        // The primary rectangle is present in the data only when hasPrimaryRect is set; the
        // secondary rectangle always follows.
        if (spriteSlotTable.hasPrimaryRect)
        {
          spriteSlotTable.primaryRect.srcX = dataInputStream.readShort();
          spriteSlotTable.primaryRect.srcY = dataInputStream.readShort();
          spriteSlotTable.primaryRect.width = dataInputStream.readShort();
          spriteSlotTable.primaryRect.height = dataInputStream.readShort();
        }

        spriteSlotTable.boundingBox.srcX = dataInputStream.readShort();
        spriteSlotTable.boundingBox.srcY = dataInputStream.readShort();
        spriteSlotTable.boundingBox.width = dataInputStream.readShort();
        spriteSlotTable.boundingBox.height = dataInputStream.readShort();
      }

      // Canvas width and height are single unsigned bytes, so each lies in 0..255.
      animationSet.canvasWidth = dataInputStream.readByte() & 0xFF;
      animationSet.canvasHeight = dataInputStream.readByte() & 0xFF;

      //Frame table.
      animationSet.actionCount = dataInputStream.readShort();
      animationSet.actions = new FrameData[animationSet.actionCount];
      frameTimes = new int[animationSet.actionCount];
      for (actionIndex = 0; actionIndex < animationSet.actionCount; actionIndex++)
      {
        // Each action is an unsigned frame count, that many short sprite indices, one unsigned
        // byte and a boolean.
        int frameCount = dataInputStream.readByte() & 0xFF;
        animationSet.actions[actionIndex] = new FrameData(frameCount);
        FrameData frameData = animationSet.actions[actionIndex];

        for (itemIndex = 0; itemIndex < frameData.count; itemIndex++)
        {
          frameData.spriteIndices[itemIndex] = dataInputStream.readShort();
        }

        frameData.cursor = dataInputStream.readByte() & 0xFF;
        // The same byte is kept both on the FrameData and in the static frameTimes array at this
        // action's index.
        frameTimes[actionIndex] = frameData.cursor;
        frameData.finished = dataInputStream.readBoolean();
      }

      dataInputStream.close();
      dataInputStream = null;
    }
    catch (Exception e)
    {
      // Any failure, including an EOFException from a truncated stream or a negative array size,
      // makes the method return null. The images are not loaded in that case.
      e.printStackTrace();
      return null;
    }

    //load the images.
    animationSet.images = new Image[imagePaths.length];
    for (int imageIndex = 0; imageIndex < imagePaths.length; imageIndex++)
    {
      animationSet.images[imageIndex] = GameCanvas.loadImage(imagePaths[imageIndex], 3);
    }

    return animationSet;
 }

  public static AnimationSet loadFromResource(String resourcePath, String[] imagePaths)
  {
    byte[] buffer = null;
    try
    {
      // The whole resource is read and then decompressed before parsing, so the parser only ever
      // sees decompressed bytes. An IOException from either step yields null.
      buffer = GraphicsUtil.readFully(resourcePath.getClass().getResourceAsStream(resourcePath));
      buffer = Decompressor.decompress(buffer);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return loadFromBytes(buffer, imagePaths);
  }

  /**
   * Draws each slot in table order, so later slots paint over earlier ones. Each part goes at its
   * slot offset from (x, y): an offset of (-4, 10) at (100, 50) lands at (96, 60).
   */
  public void draw(Graphics g, int spriteIndex, int x, int y)
  {
    SlotTable spriteSlotTable = this.sprites[spriteIndex];
    if (spriteSlotTable == null)
    {
      return;
    }

    for (int slotIndex = 0; slotIndex < spriteSlotTable.size; slotIndex++)
    {
      int sourceImageIndex = spriteSlotTable.imageIndices[slotIndex];
      int partIndex        = spriteSlotTable.partIndices[slotIndex];
      // A part index at or beyond the group's count skips that slot. The image index itself is not
      // range-checked here.
      if (partIndex < this.partCounts[sourceImageIndex])
      {
        FramePart framePart = this.parts[sourceImageIndex][partIndex];
        GraphicsUtil.drawRotatedImage(g, this.images[sourceImageIndex],
                                      framePart.srcX, framePart.srcY, framePart.width, framePart.height,
                                      spriteSlotTable.transforms[slotIndex],
                                      x + spriteSlotTable.xOffsets[slotIndex], y + spriteSlotTable.yOffsets[slotIndex]);
      }
    }
  }

  /**
   * draw reads images on every slot it paints, so it must not run again until images is set.
   */
  public void releaseImages()
  {
    this.images = null;
  }

}
