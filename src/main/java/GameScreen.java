/*
 * Draws one battle screen into an off-screen-sized view: a 360 px wide ground image built once,
 * five lanes of scenery, slots, units, launchers, missiles and short effects, then the HUD strip
 * and, after the battle, a result picture. World x values are tenths of a pixel, and scrollX picks
 * which 176 px-or-so window of the 3600-tenth field is shown. The caller sets screenWidth,
 * screenHeight and session, then calls configure, which loads mapData and the effect lists that
 * loadSprites, drawBackground and drawSprites read; loadHud reads the playerSide that configure
 * stores. Afterwards tick advances frame once per step, render paints the current state, and
 * hudMask bits choose which HUD parts render repaints.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  /**
   * Screen size in pixels, set by the caller; scroll clamps multiply screenWidth by 10 to compare
   * it with world x in tenths.
   */
  public int screenWidth;
  public int screenHeight;
  private GameMain game;
  public GameSession session;
  /**
   * Left edge of the view in tenths of a pixel, kept between 0 and 3600 - screenWidth * 10 by the
   * scroll methods; 3600 matches the 360 px background.
   */
  public int scrollX;
  public int scrollY;
  /**
   * Counts tick calls; frame % 4 < 2 holds for two ticks out of every four, which drives the
   * two-pixel bobbing of icons, flags and cursors.
   */
  public int frame;
  /**
   * Countdown in drawHud calls until the minimap is repainted; 0 or below forces a repaint on the
   * next call.
   */
  public int minimapDelay;
  /**
   * Bit flags for HUD parts still to repaint: 1 portrait, 2 gold, 4 population, 0x10 gauge, 0x20
   * left bar, 0x40 right bar. 127 also repaints the frame and resets minimapDelay, and drawHud
   * clears the mask after drawing.
   */
  public int hudMask;
  private Image portraitPlaceholder;
  private Image shadowSheet;
  private Image background;
  public PathData mapData;
  private Image decorationSheet;
  /**
   * Anchor offsets for decorations: odd scenery positions use the body offsets (8, 24), even ones
   * the marker offsets (6, 13).
   */
  private int bodyOffsetX;
  private int bodyOffsetY;
  private int markerOffsetX;
  private int markerOffsetY;
  private Image slotSheet;
  private Image cursorSheet;
  private Image arrowSheet;
  private Image boxSheet;
  private Image ownerFlagSheet;
  private Image statusBubble;
  private Image statusIconSheet;
  private Image fireSheet;
  private Image lineSheet;
  private Image blastSheet;
  public Image launcherSheet;
  public Image hudFrame;
  public Image hudBar;
  public Image hudButton;
  public Image buttonSheet;
  public boolean menuOpen;
  public Image resultImage;
  public Image resultSheet;
  /**
   * Source x of the 46 px wide frame in resultSheet, set to 0, 46 or 92 by showResult.
   */
  public int resultOffset;
  private int playerSide;
  private int leftCity;
  private int rightCity;
  private int attackerSide;
  /**
   * Head and tail of a doubly linked effect list for each of the five lanes, indexed by lane;
   * configure replaces both arrays.
   */
  private Effect[] effectHead;
  private Effect[] effectTail;
  /**
   * Text shown at the top of the play area until messageTimer runs out in drawHud.
   */
  public String message;
  public int messageTimer;
  /**
   * Columns of the 17 px wide decoration frames; terrain 1, 2 and 3 give pairs (0,1), (2,3) and
   * (4,5), and any other terrain keeps 0 and 0.
   */
  private int spriteRowA = 0;
  private int spriteRowB = 0;

  public GameScreen(GameMain game){
    this.game = game;
  }

  /**
   * Reads mapData.terrain, so configure must have loaded mapData first. For terrain 2, odd scenery
   * positions draw column 2 and even ones column 3.
   */
  public final void loadSprites(){
    decorationSheet = MainMIDlet.loadImage(15);
    if(mapData.terrain == 1){
      spriteRowA = 0;
      spriteRowB = 1;
    } else if(mapData.terrain == 2){
      spriteRowA = 2;
      spriteRowB = 3;
    } else if(mapData.terrain == 3){
      spriteRowA = 4;
      spriteRowB = 5;
    }

    bodyOffsetX = 8;
    bodyOffsetY = 24;
    markerOffsetX = 6;
    markerOffsetY = 13;

    slotSheet = MainMIDlet.loadImage(18);
    cursorSheet = MainMIDlet.loadImage(7);
    arrowSheet = MainMIDlet.loadImage(26);
    boxSheet = MainMIDlet.loadImage(27);
    ownerFlagSheet = MainMIDlet.loadImage(17);
    statusBubble = MainMIDlet.loadImage(12);
    statusIconSheet = MainMIDlet.loadImage(11);
    fireSheet = MainMIDlet.loadImage(10);
    lineSheet = MainMIDlet.loadImage(13);
    blastSheet = MainMIDlet.loadImage(9);
    launcherSheet = MainMIDlet.loadImage(5);
    portraitPlaceholder = MainMIDlet.loadImage(134);
    shadowSheet = MainMIDlet.loadImage(20);
  }

  /**
   * buttonSheet depends on playerSide, so configure must run first. An exception from any load is
   * caught and ignored, leaving the fields after it as they were.
   */
  public final void loadHud(){
    try {
      hudFrame = MainMIDlet.loadImage(141);
      hudBar = MainMIDlet.loadImage(138);
      hudButton = MainMIDlet.loadImage(139);
      if(playerSide == 0){
        buttonSheet = MainMIDlet.loadImage(136);
      } else {
        buttonSheet = MainMIDlet.loadImage(140);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Renders the whole 360 x 124 field once into background; drawBackdrop then copies a screen-wide
   * window of it each frame. The seed from mapData repeats the same tile pattern each time it is
   * built.
   */
  public final void drawBackground(){
    try {
      background = Image.createImage(360, 124);
      Graphics g = background.getGraphics();
      g.setColor(0, 100, 0);
      g.fillRect(0, 0, 360, 124);

      // Seeded so the same level always gets the same ground tiles
      Random rng = new Random(mapData.groundSeed);
      Image sheet = MainMIDlet.loadImage(122);
      // Tile column offset into the ground sheet per terrain; terrain 2 starts at tile 7, so its
      // first tile comes from source x 140.
      int rowOffset = 0;
      if(mapData.terrain == 1){
        rowOffset = 0;
      } else if(mapData.terrain == 2){
        rowOffset = 7;
      } else if(mapData.terrain == 3){
        rowOffset = 15;
      }
      // Ten rows of 16 px reach 160 px, and rows below 124 fall outside the image. For any shift
      // from 0 to 19, nineteen 20 px tiles drawn from -shift still cover all 360 px; with shift 19
      // the last tile spans x 341 to 360.
      for(int row = 0; row < 10; ++row){
        // Each row gets its own horizontal shift, so tile seams do not line up from row to row.
        int shift = MainMIDlet.randomPositive(rng) % 20;
        for(int col = 0; col < 19; ++col){
          int tileIndex;
          // Three draws in four pick the first tile of the terrain's row and the rest pick the
          // second.
          if((MainMIDlet.randomPositive(rng) % 4) < 3){
            tileIndex = 0 + rowOffset;
          } else {
            tileIndex = 1 + rowOffset;
          }
          GameCanvas.drawImageClipped(g, col * 20 - shift, row * 16, sheet, tileIndex * 20, 0, 20, 16);
        }
      }

      // attackerSide 2 puts the 32 x 95 piece and a column of five 12 x 14 icons at both ends.
      // Otherwise the attacker's end gets five 20 x 28 pieces stacked 16 px apart, and the other
      // end gets the tall piece and icons: attackerSide 0 puts the small pieces at the left.
      if(attackerSide == 2){
        try {
          Image pillar = MainMIDlet.loadImage(32);
          GameCanvas.drawImageClipped(g, 0, 18, pillar, 0, 0, 32, 95);
          GameCanvas.drawImageClipped(g, 328, 18, pillar, 33, 0, 32, 95);
          Image icon = MainMIDlet.loadImage(8);
          for(int row = 0; row < 5; ++row){
            GameCanvas.drawImageClipped(g, 32, row * 16 + 18 + 15, icon, 0, 0, 12, 14);
            GameCanvas.drawImageClipped(g, 316, row * 16 + 18 + 15, icon, 12, 0, 12, 14);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        Image pillar = MainMIDlet.loadImage(4);
        if(attackerSide == 0){
          for(int row = 0; row < 5; ++row){
            GameCanvas.drawImageClipped(g, 20, 5 + row * 16 + 15, pillar, 0, 0, 20, 28);
          }
          GameCanvas.drawImageClipped(g, 328, 18, MainMIDlet.loadImage(32), 33, 0, 32, 95);
          Image icon = MainMIDlet.loadImage(8);
          for(int row = 0; row < 5; ++row){
            GameCanvas.drawImageClipped(g, 316, row * 16 + 18 + 15, icon, 12, 0, 12, 14);
          }
        } else {
          for(int row = 0; row < 5; ++row){
            GameCanvas.drawImageClipped(g, 319, 5 + row * 16 + 15, pillar, 20, 0, 20, 28);
          }
          GameCanvas.drawImageClipped(g, 0, 18, MainMIDlet.loadImage(32), 0, 0, 32, 95);
          Image icon = MainMIDlet.loadImage(8);
          for(int row = 0; row < 5; ++row){
            GameCanvas.drawImageClipped(g, 32, row * 16 + 18 + 15, icon, 0, 0, 12, 14);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Call before loadSprites, loadHud and drawBackground, since they read the stored sides and the
   * mapData loaded here. Side 0 starts at the left end of the field, side 1 at the right.
   */
  public final void configure(int playerSide, int leftCity, int rightCity, int attackerSide){
    this.playerSide = playerSide;
    this.leftCity = leftCity;
    this.rightCity = rightCity;
    this.attackerSide = attackerSide;
    if(playerSide == 0){
      scrollX = 0;
    } else {
      // Starts at the right edge for player side 1. This equals the clamp in scrollRight, 3600 -
      // screenWidth * 10, only when screenWidth is 176.
      scrollX = 1840;
    }

    scrollY = 0;
    frame = 0;
    minimapDelay = 0;
    // 127 sets every HUD bit, so the first drawHud repaints the whole HUD.
    hudMask = 127;
    int first;
    int second;
    if(attackerSide == 1){
      first = rightCity;
      second = leftCity;
    } else {
      first = leftCity;
      second = rightCity;
    }

    // Path index is first * 13 + second, with leftCity and rightCity swapped when attackerSide is
    // 1 (the attacker's city comes first). For example, leftCity 2 and rightCity 5 give 31, or 67
    // when attackerSide is 1. Distinct pairs map to distinct indices only while second stays
    // below 13.
    mapData = PathData.loadPath(first * 13 + second);
    // Fresh arrays drop any effects left from an earlier battle.
    effectHead = new Effect[5];
    effectTail = new Effect[5];
  }

  /**
   * Appends a new effect to the tail of the list for lane, so effects of one lane are drawn oldest
   * first. lane indexes arrays of length 5 and must be 0 to 4.
   */
  public final void addEffect(int type, int x, int lane){
    Effect effect = new Effect(type, x, lane);
    // A lane with a tail already has at least one effect; the new one is linked after it. An empty
    // lane gets the effect as both head and tail.
    if(effectTail[lane] != null){
      effect.previous = effectTail[lane];
      effectTail[lane].next = effect;
      effectTail[lane] = effect;
    } else {
      effectTail[lane] = effect;
      effectHead[lane] = effect;
    }
  }

  /**
   * Unlinks an effect from its lane's list in constant time and moves the head or tail of
   * effect.lane if the effect sat at either end. The effect must currently be in that list, or the
   * head and tail can be left pointing at it.
   */
  public final void removeEffect(Effect effect){
    // The neighbours are linked to each other before head and tail are checked; the removed effect
    // keeps its own next and previous, which lets the drawing loop in drawSprites carry on from a
    // saved next.
    if(effect.next != null){
      effect.next.previous = effect.previous;
    }

    if(effect.previous != null){
      effect.previous.next = effect.next;
    }

    if(effectHead[effect.lane] == effect){
      effectHead[effect.lane] = effect.next;
    }

    if(effectTail[effect.lane] == effect){
      effectTail[effect.lane] = effect.previous;
    }
  }

  /**
   * Draws one unit: its ground shadow while tagVisible is set, then a body frame chosen by
   * unit.state, then a bobbing status bubble for a living unit with an active effect. Every
   * play-area y gets the same 15 px offset added, and x is (unit.x - scrollX) / 10.
   */
  private void drawWalker(Unit unit){
    UnitType def = GameData.getUnit(unit.type.id);
    if(unit.tagVisible){
      int shadowSrcX = 0;
      // Label offsets 120 and 130 use the second 27 px shadow frame, and 100 and 110 use the first.
      // The offset is also subtracted from the shadow's x.
      if(def.labelOffset != 100 && def.labelOffset != 110){
        if(def.labelOffset == 120 || def.labelOffset == 130){
          shadowSrcX = 27;
        }
      }
      GameCanvas.drawImageClipped(GameCanvas.graphics,
          (unit.x - scrollX - def.labelOffset) / 10,
          unit.drawY - scrollY + 15,
          shadowSheet, shadowSrcX, 0, 27, 7);
    }

    // frameIndex picks a frame column; its source x is frameIndex * sprite.frameWidth.
    int frameIndex = 0;
    Sprite sprite = null;
    // State 0 shows frame 0 of the main sprite, 1 loops it, 2 loops the skill sprite at
    // skillIndex, 3 holds the first death frame and 4 plays the death frames once. Any other state
    // leaves sprite null, so no body is drawn.
    switch(unit.state){
      case 0:
        sprite = def.mainSprite;
        break;
      case 1:
        sprite = def.mainSprite;
        if(sprite.frameIndexes != null){
          int count = sprite.frameIndexes.length;
          // Each frame lasts frameTicks ticks, so frameTicks must be nonzero. With frameTicks 3 and
          // 4 frames, stateTime 7 shows frame 2.
          frameIndex = sprite.frameIndexes[(unit.stateTime / sprite.frameTicks) % count];
        } else {
          int frameTotal = sprite.frameCount;
          frameIndex = (unit.stateTime / sprite.frameTicks) % frameTotal;
        }
        break;
      case 2:
        sprite = def.skillSprites[unit.skillIndex];
        if(sprite.frameIndexes != null){
          int count = sprite.frameIndexes.length;
          frameIndex = sprite.frameIndexes[(unit.stateTime / sprite.frameTicks) % count];
        } else {
          int frameTotal = sprite.frameCount;
          frameIndex = (unit.stateTime / sprite.frameTicks) % frameTotal;
        }
        break;
      case 3:
        sprite = def.deathSprite;
        frameIndex = sprite.frameIndexes[0];
        break;
      case 4:
        sprite = def.deathSprite;
        int count = sprite.frameIndexes.length;
        int step;
        // tagVisible is cleared once the step reaches the next-to-last frame index. From then
        // on, its shadow is no longer drawn under it.
        if((step = unit.stateTime / sprite.frameTicks) >= count - 1){
          unit.tagVisible = false;
        }

        // Once the step passes the end, the last frame is held. With 5 frame indexes and
        // frameTicks 2, stateTime 8 gives step 4 and shows frame index 4, and stateTime 12 gives
        // step 6 and still shows index 4.
        if(step >= count){
          frameIndex = sprite.frameIndexes[count - 1];
        } else {
          frameIndex = sprite.frameIndexes[step];
        }
        break;
    }

    // Example: unit.x 1250 with scrollX 620 puts the anchor at screen x 63, so the frame's left
    // edge is at 63 - anchorX.
    if(sprite != null){
      GameCanvas.drawImageClipped(GameCanvas.graphics,
          (unit.x - scrollX) / 10 - sprite.anchorX,
          unit.drawY - scrollY - sprite.anchorY + 15,
          sprite.image, frameIndex * sprite.frameWidth, 0,
          sprite.frameWidth, sprite.frameHeight);
    }

    if(!unit.dead && unit.effectCursor != null){
      int icon = 0;
      // Maps the effect type's single-bit value to an icon column in the 9 px wide status icon
      // sheet. Any other type keeps column 0.
      switch(unit.effectCursor.type){
        case 1:
          icon = 5;
          break;
        case 2:
          icon = 6;
          break;
        case 4:
          icon = 0;
          break;
        case 8:
          icon = 2;
          break;
        case 16:
          icon = 1;
          break;
        case 32:
          icon = 7;
          break;
        case 64:
          icon = 4;
          break;
        case 128:
          icon = 3;
          break;
      }

      // statusX is the unit's screen x; the bubble is anchored by its bottom centre there (33 is
      // HCENTER | BOTTOM), and the 9 px icon drawn from statusX - 4 sits centred over it.
      int statusX = (unit.x - scrollX) / 10;
      int statusY = unit.drawY - scrollY;
      // Bob the status icon up and down
      if(frame % 4 < 2){
        statusY -= 2;
      }

      GameCanvas.graphics.drawImage(statusBubble, statusX, statusY - def.headOffset + 15, 33);
      GameCanvas.drawImageClipped(GameCanvas.graphics, statusX - 4, statusY - def.headOffset - 12 + 15,
          statusIconSheet, icon * 9, 0, 9, 8);
    }
  }

  /**
   * Draws one moving object. Phase 1 loops flightSprite on elapsed, and phase 2 holds the last
   * frame of endSprite. Other phases, and a sprite without an image, draw nothing.
   */
  private void drawMover(MoveState mover){
    PlayerState mission = mover.spec;
    int frameIndex = 0;
    Sprite sprite = null;
    switch(mover.phase){
      case 1:
        sprite = mission.flightSprite;
        if(sprite.frameIndexes != null){
          int count = sprite.frameIndexes.length;
          frameIndex = sprite.frameIndexes[(mover.elapsed / sprite.frameTicks) % count];
        } else {
          int frameTotal = sprite.frameCount;
          frameIndex = (mover.elapsed / sprite.frameTicks) % frameTotal;
        }
        break;
      case 2:
        sprite = mission.endSprite;
        if(sprite.image != null){
          if(sprite.frameIndexes != null){
            int count = sprite.frameIndexes.length;
            frameIndex = sprite.frameIndexes[count - 1];
          } else {
            frameIndex = sprite.frameCount - 1;
          }
        }
        break;
    }

    if(sprite != null && sprite.image != null){
      GameCanvas.drawImageClipped(GameCanvas.graphics,
          (mover.pos - scrollX) / 10 - sprite.anchorX,
          mover.screenY - scrollY - sprite.anchorY + 15,
          sprite.image, frameIndex * sprite.frameWidth, 0,
          sprite.frameWidth, sprite.frameHeight);
    }
  }

  /**
   * Paints lanes 0 to 4 in order, so a lane lower on screen (y = 24 + lane * 16) covers the one
   * above it. Within a lane the order is scenery, slots, dying units, live units, both sides'
   * attack markers, missiles, then effects, each covering the previous.
   */
  private void drawSprites(){
    for(int lane = 0; lane < 5; ++lane){
      if(mapData.sceneryX[lane] != null){
        for(int waypointIndex = 0; waypointIndex < mapData.sceneryX[lane].length; ++waypointIndex){
          int position;
          // The visibility test runs from 20 px left of the view to 196 px right of its left edge,
          // whatever screenWidth is.
          if((position = mapData.sceneryX[lane][waypointIndex]) - scrollX > -200
              && position - scrollX < 1960){
            int anchorX = markerOffsetX;
            int anchorY = markerOffsetY;
            int decorationFrame = spriteRowB;
            // Odd positions draw oddDecorationFrame with the odd offsets, even positions
            // evenDecorationFrame with the even offsets.
            if(position % 2 > 0){
              anchorX = bodyOffsetX;
              anchorY = bodyOffsetY;
              decorationFrame = spriteRowA;
            }

            // Example: lane 1 with an odd position gives y = 24 + 16 - 24 + 25 = 41 for the
            // frame's top.
            int x = (position - scrollX) / 10 - anchorX;
            GameCanvas.drawImageClipped(GameCanvas.graphics,
                x,
                24 + lane * 16 - anchorY + 10 + 15,
                decorationSheet, decorationFrame * 17, 0, 17, 24);
          }
        }
      }

      // Slot positions for this lane; when session.swapped is set they are mirrored across the
      // 3600-tenth field, so 600 becomes 3000. Position 0 is skipped as no slot.
      int[] points = mapData.slotX[lane];
      GameSession.SlotState[] troops;
      if((troops = session.slots[lane]) != null){
        for(int index = 0; index < troops.length; ++index){
          int position;
          if(!session.swapped){
            position = points[index];
          } else {
            position = 3600 - points[index];
          }

          if(position != 0 && position - scrollX > -200 && position - scrollX < 1960){
            int x = (position - scrollX) / 10;
            // Slot top is 19 px above the lane's base line at 24 + lane * 16.
            int y = 24 + lane * 16 - 19 + 15;
            int kindFrame = 0;
            // Empty slots use the second 22 px slot frame.
            if(troops[index].amount <= 0){
              kindFrame = 22;
            }

            // The 22 x 17 slot frame is drawn with its left edge 12 px left of the slot's x, and
            // kindFrame picks the full or the empty frame.
            GameCanvas.drawImageClipped(GameCanvas.graphics, x - 1 - 11, y + 15,
                slotSheet, kindFrame, 0, 22, 17);
            // Owner 2 gets no flag; owners 0 and 1 pick 10 px flag frames at source x 0 and 10,
            // and the flag bobs with frame.
            if(troops[index].owner != 2){
              if(frame % 4 < 2){
                y -= 2;
              }

              GameCanvas.drawImageClipped(GameCanvas.graphics, x - 5, y - 1 + 15,
                  ownerFlagSheet, troops[index].owner * 10, 0, 10, 9);
            }
          }
        }
      }

      // Dying units are drawn first so that live units in the same lane cover them.
      for(Unit unit = session.laneDying[lane]; unit != null; unit = unit.nextUnit){
        if(unit.x - scrollX > -200 && unit.x - scrollX < 1960){
          drawWalker(unit);
        }
      }

      for(Unit unit = session.laneFirst[lane]; unit != null; unit = unit.nextUnit){
        if(unit.x - scrollX > -200 && unit.x - scrollX < 1960){
          drawWalker(unit);
        }
      }

      // column is the marker frame: 0 for a finished attack's box, tick % 3 for a flying arrow
      // (frames 0, 1, 2 of 13 px). An attack in neither state leaves icon null and draws nothing.
      int column = 0;
      for(int side = 0; side < 2; ++side){
        GameSession.SideState info = session.sides[side];
        int showShadow = 0;
        int srcOffset = 0;
        int offsetX = 0;
        Image icon = null;
        int srcW = 0;
        int srcH = 0;
        if(info.attackState.lane == lane){
          if(info.attackState.finished){
            offsetX = -15;
            column = 0;
            icon = boxSheet;
            if(info.side == 0){
              srcOffset = 0;
            } else {
              srcOffset = 34;
            }

            srcW = 34;
            srcH = 14;
          } else if(info.attackState.active){
            column = info.attackState.tick % 3;
            offsetX = -7;
            icon = arrowSheet;
            showShadow = 1;
            srcW = 13;
            srcH = 13;
          }

          if(icon != null && info.attackState.x - scrollX > -200
              && info.attackState.x - scrollX < 1960){
            int drawX = (info.attackState.x - scrollX) / 10 + offsetX;
            // y maps to pixels at 8 per 100 (200 per lane, 16 px), and z lifts the marker by z *
            // 45 / 1000. Example: y 200 and z 1000 give 24 + 16 - 45 - 3 = -8, so drawY + 15 is 7
            // and the check below skips the marker.
            int drawY = 24 + info.attackState.y * 8 / 100
                - info.attackState.z * 45 / 100 / 10 - 3;
            // The arrow's shadow stays at ground level for its y, using the third 27 px shadow
            // frame at source x 54.
            if(showShadow != 0){
              GameCanvas.drawImageClipped(GameCanvas.graphics, drawX,
                  31 + info.attackState.y * 8 / 100 - scrollY + 15,
                  shadowSheet, 54, 0, 27, 7);
            }

            // A marker is drawn only when its top is below y 13.
            if(drawY + 15 > 13){
              GameCanvas.drawImageClipped(GameCanvas.graphics, drawX, drawY + 15,
                  icon, column * srcW + srcOffset, 0, srcW, srcH);
            }
          }
        }
      }

      for(MoveState mover = session.laneMissiles[lane]; mover != null; mover = mover.nextNode){
        if(mover.pos - scrollX > -200 && mover.pos - scrollX < 1960){
          drawMover(mover);
        }
      }

      // next is read before the body runs because removeEffect can unlink the current effect. An
      // effect outside the view is neither drawn nor removed here; it keeps aging and is removed
      // on the first visible pass after its last frame.
      Effect next;
      for(Effect effect = effectHead[lane]; effect != null; effect = next){
        next = effect.next;
        if(effect.x - scrollX > -200 && effect.x - scrollX < 1960){
          switch(effect.type){
            case 1: {
              int elapsed;
              // Fire shows 15 px frames 0, 1 and 2 on elapsed 0 to 2 and is removed when elapsed
              // reaches 3.
              if((elapsed = effect.elapsed) >= 3){
                removeEffect(effect);
              } else {
                GameCanvas.drawImageClipped(GameCanvas.graphics,
                    (effect.x - scrollX) / 10 - 7,
                    effect.lane * 200 * 8 / 100 + 23 + 15,
                    fireSheet, elapsed * 15, 0, 15, 21);
              }
              break;
            }
            case 2: {
              int phase;
              // Each phase lasts two passes, so phases 0 and 1 are drawn for elapsed 0 to 3 and
              // the effect is removed at elapsed 4.
              if((phase = effect.elapsed / 2) >= 2){
                removeEffect(effect);
              } else {
                int centerX = (effect.x - scrollX) / 10;
                // topY is 34 px below the lane's top; lane 2 gives 32 + 34 = 66, so each beam
                // strip runs from y 28 with height 54.
                int topY = effect.lane * 200 * 8 / 100 + 34;
                // Phase 0 draws a 7 px white core with cyan and blue edges; phase 1 narrows it to
                // 1 px with cyan edges only.
                int halfWidth = 3;
                if(phase == 1){
                  halfWidth = 0;
                }

                GameCanvas.graphics.setColor(255, 255, 255);
                GameCanvas.graphics.fillRect(centerX - halfWidth, 28,
                    1 + halfWidth * 2, topY - 13 + 1);
                GameCanvas.graphics.setColor(36, 219, 255);
                GameCanvas.graphics.fillRect(centerX - halfWidth - 1, 28,
                    1, topY - 13 + 1);
                GameCanvas.graphics.fillRect(centerX + halfWidth + 1, 28,
                    1, topY - 13 + 1);
                if(phase == 0){
                  GameCanvas.graphics.setColor(0, 0, 255);
                  GameCanvas.graphics.fillRect(centerX - halfWidth - 2, 28,
                      1, topY - 13 + 1);
                  GameCanvas.graphics.fillRect(centerX + halfWidth + 2, 28,
                      1, topY - 13 + 1);
                }

                GameCanvas.drawImageClipped(GameCanvas.graphics,
                    centerX - 8,
                    topY + 1 + 15,
                    lineSheet, phase * 18, 0, 18, 8);
              }
              break;
            }
            case 3: {
              int phase;
              // The blast uses 24 px frames with the same two-passes-per-phase timing as the beam.
              if((phase = effect.elapsed / 2) >= 2){
                removeEffect(effect);
              } else {
                GameCanvas.drawImageClipped(GameCanvas.graphics,
                    (effect.x - scrollX) / 10 - 13,
                    effect.lane * 200 * 8 / 100 + 25 + 15,
                    blastSheet, phase * 24, 0, 24, 19);
              }
              break;
            }
          }
        }

        // Runs for every effect, drawn or not, including one just removed, which is no longer
        // reachable from the list.
        ++effect.elapsed;
      }
    }
  }

  // World positions are stored in tenths of a pixel
  private void drawBackdrop(){
    // Copies a screenWidth x 124 window of the prebuilt field starting at scrollX / 10 to screen y
    // 13. Example: scrollX 1840 copies source x 184 onward, which with width 176 ends exactly at
    // 360.
    GameCanvas.drawImageClipped(GameCanvas.graphics, 0, 13,
        background, scrollX / 10, 0,
        screenWidth, 124);
  }

  /**
   * Draws one side's launcher either in the HUD portrait box (inHud) or at that side's screen
   * edge. In the play area it moves down 3 px per aimStep, 13 px more for the attacker, and shows
   * bobbing cursor arrows above and below it while session.phase is 1 and the side is the
   * player's.
   */
  private void drawLauncher(AttackState attack, boolean inHud){
    int baseY = 1;
    int leftX = 1;
    int iconX = 2;
    int iconOffset = 0;
    int hoverX = 8;
    int srcY = 0;
    int rowY;
    int iconY;
    if(inHud){
      rowY = 117;
      iconY = 116;
      leftX = 20;
      iconX = 21;
      // Side 1 uses the frame set starting 75 px into the launcher sheet.
      if(attack.side == 1){
        leftX = 16;
        iconOffset = 75;
      }

      // In the HUD both the source and target start 10 px lower, so the top 10 px of the 33 px
      // frame are left out.
      srcY = 10;
    } else {
      if(attack.attacker){
        baseY += 13;
      }

      if(attack.side == 1){
        leftX = screenWidth - 21 - 5;
        iconX = screenWidth - 21;
        iconOffset = 75;
        hoverX = screenWidth - 7 - 1 - 7;
      }

      iconY = rowY = baseY + attack.aimStep * 3;
      if(session.phase == 1
          && session.playerSide == attack.side){
        GameCanvas.drawImageClipped(GameCanvas.graphics,
            hoverX,
            35 + rowY + 15,
            cursorSheet, 14 + (frame % 4 / 2) * 7, 0, 7, 7);
        GameCanvas.drawImageClipped(GameCanvas.graphics,
            hoverX,
            6 + rowY + 15,
            cursorSheet, (frame % 4 / 2) * 7, 0, 7, 7);
      }
    }

    int timer;
    // Phases 1 and 4 show the side's first 25 px frame, phases 2 and 3 fixed 19 x 21 icons at
    // source x 150 and 169, and phase 5 steps through three frames as stateTimer rises and holds
    // the third. Example: side 1 with stateTimer 1 uses source x 25 + 75 = 100.
    switch(attack.phase){
      case 1:
      case 4:
        GameCanvas.drawImageClipped(GameCanvas.graphics,
            leftX, rowY + 15 + srcY,
            launcherSheet, iconOffset, srcY, 25, 33);
        break;
      case 2:
        GameCanvas.drawImageClipped(GameCanvas.graphics,
            iconX, 14 + iconY + 15,
            launcherSheet, 150, 0, 19, 21);
        break;
      case 3:
        GameCanvas.drawImageClipped(GameCanvas.graphics,
            iconX, 14 + iconY + 15,
            launcherSheet, 169, 0, 19, 21);
        break;
      case 5:
        if((timer = attack.stateTimer) >= 3){
          timer = 2;
        }

        GameCanvas.drawImageClipped(GameCanvas.graphics,
            leftX, rowY + 15 + srcY,
            launcherSheet, timer * 25 + iconOffset, srcY, 25, 33);
        break;
    }

    // After the HUD copy is drawn, the clip is left starting at y 15 for the rest of drawHud.
    if(inHud){
      GameCanvas.setClipRect(0, 13 + 2, screenWidth - 1, screenHeight - 1);
    }
  }

  /**
   * Does nothing unless loaded is set. In state 0 it opens the help text and restarts frame.
   * Any other state besides 1 switches to the status view once, exactly when frame reaches 20.
   */
  public final void tick(){
    if(!game.loaded){
      return;
    }

    // frame advances on every tick once loaded; only state 1 does nothing further.
    ++frame;
    if(session.state != 1){
      if(session.state == 0){
        HelpScreen help;
        (help = new HelpScreen(screenHeight * 70 / 100))
            .loadText("md");
        help.scrollTo(0);
        game.navigateTo(help, true);
        frame = 0;
      } else if(frame == 20){
        BattleStatusView view
            = new BattleStatusView(session);
        game.navigateTo(view, true);
      }
    }
  }

  /**
   * The session sees every key first. Then -4 and -3 scroll the view 62 px right or left, and -5
   * closes an open menu or opens it while session.phase is 2; closing sets hudMask to 127 so the
   * next drawHud repaints the whole HUD.
   */
  public final void handleKey(int key){
    session.handleKey(key);
    switch(key){
      case -5:
        if(menuOpen){
          menuOpen = false;
          hudMask = 127;
        } else if(session.phase == 2){
          menuOpen = true;
        }
        break;
      case -4:
        scrollRight();
        break;
      case -3:
        scrollLeft();
        break;
    }

    // Any other key closes the menu
    if(menuOpen && key != -5){
      menuOpen = false;
      hudMask = 127;
    }
  }

  private void scrollLeft(){
    // Each step is 620 tenths (62 px) and the result is clamped at 0; from 500 the step gives
    // -120, which becomes 0.
    if(scrollX > 0){
      scrollX -= 620;
    }

    if(scrollX < 0){
      scrollX = 0;
    }
  }

  private void scrollRight(){
    // The right limit is 3600 - screenWidth * 10. With screenWidth 176 that is 1840, reached from
    // 0 in three presses: 620, 1240, then 1860 clamped to 1840.
    if(scrollX + screenWidth * 10 < 3599){
      scrollX += 620;
    }

    if(scrollX + screenWidth * 10 >= 3599){
      scrollX = 3600 - screenWidth * 10;
    }
  }

  /**
   * The bar is 79 px wide at full value and castle.maxHitPoints must be nonzero. The left side's
   * bar grows leftwards from its right end, and the right side's grows rightwards from x 95. For
   * example, value 50 of max 100 gives width 39.
   */
  private void drawBar(GameSession.SideState info, int mask, int color){
    int width;
    // Flash the player's own bar when its value changes
    if(info.castle.shownHitPoints != info.castle.hitPoints){
      if(info.side == session.playerSide){
        info.castle.flashTicks = 3;
        info.castle.shownHitPoints = info.castle.hitPoints;
      }
    }

    if(info.castle.flashTicks > 1){
      GameCanvas.graphics.setColor(255, 255, 255);
    } else {
      GameCanvas.graphics.setColor(color);
    }

    if((hudMask & mask) != 0 || info.castle.flashTicks > 0){
      // The grey part fills the rest of the 79 px so a shrinking bar erases its old pixels.
      width = info.castle.hitPoints * 79 / info.castle.maxHitPoints;
      if(info.side == 0){
        GameCanvas.graphics.fillRect(2 + (79 - width), 2, width, 9);
        GameCanvas.graphics.setColor(73, 73, 85);
        GameCanvas.graphics.fillRect(2, 2, 79 - width, 9);
      } else {
        GameCanvas.graphics.fillRect(95, 2, width, 9);
        GameCanvas.graphics.setColor(73, 73, 85);
        GameCanvas.graphics.fillRect(95 + width, 2, 79 - width, 9);
      }
    }

    if(info.castle.flashTicks > 0){
      --info.castle.flashTicks;
    }
  }

  // Redraws only the HUD parts flagged in hudMask
  private void drawHud(){
    try {
      GameSession.SideState mySide = session.mySide;
      GameSession.SideState leftSide = session.sides[0];
      GameSession.SideState rightSide = session.sides[1];
      int gaugeFill;
      // A full mask repaints the top frame and the bottom bar image, and resets minimapDelay so
      // the minimap is repainted in the same call.
      if(hudMask == 127){
        minimapDelay = 0;
        GameCanvas.graphics.setColor(73, 73, 85);
        GameCanvas.graphics.drawRect(0, 0, screenWidth - 1, 12);
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.drawRect(1, 1, screenWidth - 3, 10);
        GameCanvas.graphics.drawImage(hudFrame, 81, 0, 20);
        GameCanvas.graphics.drawImage(hudBar, 0, 137, 20);
      }

      // setColor followed by getColor gives the packed RGB ints that later setColor(int) calls and
      // the minimap reuse.
      GameCanvas.graphics.setColor(255, 0, 0);
      int red = GameCanvas.graphics.getColor();
      GameCanvas.graphics.setColor(0, 255, 0);
      int green = GameCanvas.graphics.getColor();
      drawBar(leftSide, 0x20, green);
      drawBar(rightSide, 0x40, red);
      --minimapDelay;
      // The minimap is redrawn every fifth drawHud call, or right away after a full redraw, because
      // that sets minimapDelay to 0.
      if(minimapDelay <= 0){
        // Copies the matching part of the bottom bar (bar at y 137, so source y 4 lands on 141)
        // over the minimap to erase old dots.
        GameCanvas.drawImageClipped(GameCanvas.graphics, 121, 141, hudBar, 121, 4, 36, 15);
        for(int lane = 0; lane < 5; ++lane){
          int[] points = mapData.slotX[lane];
          GameSession.SlotState[] troops = session.slots[lane];
          // Each lane is a 3 px row of the minimap starting at y 141.
          int rowY = 141 + lane * 3;
          if(troops != null){
            for(int index = 0; index < troops.length; ++index){
              if(troops[index].amount > 0){
                int position;
                if(!session.swapped){
                  position = points[index];
                } else {
                  position = 3600 - points[index];
                }

                if(position > 0){
                  // Positions shrink by 100, so 3600 lands at x 155. Held slots show a yellow 3 x
                  // 3 square whose corners take the owner's colour, except for owner 2.
                  int dotX = 119 + position / 10 / 10;
                  GameCanvas.graphics.setColor(255, 255, 0);
                  GameCanvas.graphics.fillRect(dotX, rowY, 3, 3);
                  if(troops[index].owner != 2){
                    GameCanvas.graphics.setColor(troops[index].owner == 0 ? green : red);
                    GameCanvas.graphics.drawLine(dotX, rowY, dotX, rowY);
                    GameCanvas.graphics.drawLine(dotX + 2, rowY, dotX + 2, rowY);
                    GameCanvas.graphics.drawLine(dotX, rowY + 2, dotX, rowY + 2);
                    GameCanvas.graphics.drawLine(dotX + 2, rowY + 2, dotX + 2, rowY + 2);
                  }
                }
              }
            }
          }

          for(Unit unit = session.laneFirst[lane]; unit != null; unit = unit.nextUnit){
            // A unit whose side is neither 0 nor 1 keeps whatever colour was last set.
            if(unit.side == 0){
              GameCanvas.graphics.setColor(green);
            } else if(unit.side == 1){
              GameCanvas.graphics.setColor(red);
            }

            GameCanvas.graphics.fillRect(119 + unit.x / 10 / 10, rowY, 3, 3);
          }
        }

        minimapDelay = 5;
      }

      // Portrait box: phase 1 shows the player's launcher, other phases the main sprite of the
      // unit set for the cursor lane centred on (33, 154), or the placeholder if that lane's id is
      // 0. The bar's frame piece is then drawn over it.
      if((hudMask & 1) != 0){
        GameCanvas.graphics.setColor(255, 182, 0);
        GameCanvas.graphics.fillRect(20, 142, 21, 24);
        if(session.phase == 1){
          drawLauncher(session.mySide.attackState, true);
        } else {
          int unitId;
          if((unitId = mySide.unitIds[session.cursorLane]) != 0){
            UnitType def = GameData.getUnit(unitId);
            GameCanvas.drawImageClipped(GameCanvas.graphics,
                33 - def.mainSprite.frameWidth / 2,
                154 - def.mainSprite.frameHeight / 2,
                def.mainSprite.image, 0, 0,
                def.mainSprite.frameWidth,
                def.mainSprite.frameHeight);
          } else {
            GameCanvas.graphics.drawImage(portraitPlaceholder, 20, 142, 20);
          }
        }

        GameCanvas.drawImageClipped(GameCanvas.graphics, 15, 137, hudBar, 15, 0, 31, 30);
      }

      if((hudMask & 0x10) != 0){
        gaugeFill = 0;
        if(session.phase == 1){
          // 96 px is the full gauge; lift 50 gives 48.
          gaugeFill = 96 * (mySide.attackState.lift * 100 / 100) / 100;
        } else if(session.phase == 2){
          int unitId;
          if((unitId = mySide.unitIds[session.cursorLane]) == 0){
            gaugeFill = 0;
          } else {
            UnitType def = GameData.getUnit(unitId);
            // The red part grows as the lane's timer counts down from buildTime, which must be
            // nonzero. For example, timer 50 of buildTime 200 gives 96 * 75 / 100 = 72.
            gaugeFill = 96 * (100 - (mySide.unitTimers[session.cursorLane] * 100)
                / def.buildTime) / 100;
          }
        }

        GameCanvas.graphics.setColor(255, 255, 0);
        // Yellow fills the remainder to the right of the red part, so the full 96 px strip is
        // repainted each time.
        GameCanvas.graphics.fillRect(61 + gaugeFill, 160, 96 - gaugeFill, 3);
        GameCanvas.graphics.setColor(255, 0, 0);
        GameCanvas.graphics.fillRect(61, 160, gaugeFill, 3);
      }

      if((hudMask & 2) != 0){
        GameCanvas.graphics.setColor(74, 73, 82);
        GameCanvas.graphics.fillRect(61, 144, 20, 8);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics,
            61, 144, 1, mySide.gold);
      }

      if((hudMask & 4) != 0){
        GameCanvas.graphics.setColor(74, 73, 82);
        GameCanvas.graphics.fillRect(94, 144, 20, 8);
        int limit = City.cities[mySide.cityIndex]
            .getPopulationCap(session.duelMode);
        int current = mySide.population;
        // Shows population and cap as "current/limit", e.g. "12/20".
        String label = new StringBuffer(String.valueOf(current))
            .append("/")
            .append(String.valueOf(limit)).toString();
        NumberRenderer.instance.drawText(GameCanvas.graphics, 94, 144, 1, label);
      }

      int baseX;
      // The lane cursor shows only while the game is active and the session is in state 1. At its
      // own end of the field it sits 40 px in from the edge; otherwise it hugs the edge.
      if(game.active && session.state == 1){
        baseX = 0;
        if(session.playerSide == 0){
          if(scrollX == 0){
            baseX = 40;
          } else {
            baseX = 2;
          }
        } else if(session.playerSide == 1){
          if(scrollX == 1840){
            baseX = screenWidth - 40 - 16;
          } else {
            baseX = screenWidth - 16;
          }
        }

        int iconX = baseX;
        if(frame % 4 < 2){
          iconX = baseX + 2;
        }

        int labelDx = 1;
        int iconSrcX;
        if(session.playerSide == 0){
          iconSrcX = 28;
          if(session.phase == 2){
            iconSrcX = 40;
          }
        } else {
          iconSrcX = 52;
          labelDx = 6;
          if(session.phase == 2){
            iconSrcX = 64;
          }
        }

        int labelY;
        int count;
        if(session.phase == 2){
          // One lane is 16 px high (200 * 8 / 100). Lane 2 gives labelY 58.
          labelY = session.cursorLane * 200 * 8 / 100 + 26;
          count = session.cursorLane + 1;
        } else {
          // aimStep maps to 16 px every 5 steps; aimStep 10 gives labelY 58, the same as lane 2,
          // and label "3". Attack phases 2 and 3 show "/" instead of a number.
          labelY = 200 * session.mySide.attackState.aimStep * 8 / 100 / 5 + 26;
          if(session.mySide.attackState.phase == 3
              || session.mySide.attackState.phase == 2){
            count = 0;
          } else {
            count = session.mySide.attackState.aimStep / 5 + 1;
          }
        }

        String label;
        if(count == 0){
          label = "/";
        } else {
          label = String.valueOf(count);
        }

        GameCanvas.drawImageClipped(GameCanvas.graphics, iconX, labelY + 15, cursorSheet, iconSrcX, 0, 12, 11);
        NumberRenderer.instance.drawText(GameCanvas.graphics, iconX + labelDx, labelY + 1 + 15, 1, label);
      }

      // The badge is drawn on every call, independent of hudMask.
      GameCanvas.drawImageClipped(GameCanvas.graphics, 2, 122, CommonImages.badgeImage, 60, 0, 35, 13);
      if(menuOpen){
        // Seven 14 px buttons plus 1 px make 99 px, so the row is centred; with screenWidth 176 it
        // starts at x 38. Each button shows its 13 px icon and its number 1 to 7.
        baseX = (screenWidth - 99) / 2;
        for(int index = 0; index < 7; ++index){
          GameCanvas.graphics.drawImage(hudButton, baseX, 0, 20);
          GameCanvas.drawImageClipped(GameCanvas.graphics, baseX + 1, 3, buttonSheet, index * 13, 0, 13, 13);
          NumberRenderer.instance.drawNumber(GameCanvas.graphics, baseX, 0, 1, index + 1);
          baseX += 14;
        }
      }

      if(message != null){
        Painter.setTheme(2);
        Painter.drawCenteredText(message, screenWidth / 2, 14, 3, GameCanvas.graphics);
        // The message stays for messageTimer drawHud calls and is then dropped.
        --messageTimer;
        if(messageTimer <= 0){
          message = null;
        }
      }

      // Later calls repaint only the minimap when due, flashing bars, the cursor, the badge, the
      // menu and the message until a mask bit is set again.
      hudMask = 0;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Renders one last battle frame with a minimap refresh, clears the unit cache, then picks the
   * result picture, frame offset and music from session.state. Example: state 4, playerSide 1 and
   * attackerSide 0 give track 3, imageIndex 2 and file "/img/result/00003.png", with resultOffset
   * 92.
   */
  public final void showResult(){
    minimapDelay = 0;
    render();
    GameData.clearCache();
    int sessionState = session.state;
    int imageIndex = 0;
    int track = 0;
    if(sessionState == 2){
      track = 3;
      resultOffset = 0;
      if(session.surrendered){
        imageIndex = 1;
      } else if(session.playerSide == 0){
        imageIndex = 0;
      } else {
        imageIndex = 2;
      }
    } else if(sessionState == 3){
      track = 4;
      resultOffset = 46;
      if(session.playerSide == 0){
        imageIndex = 2;
      } else {
        imageIndex = 0;
      }
    } else if(sessionState == 4){
      if(session.attackerSide == 2 || session.playerSide == session.attackerSide){
        track = 4;
      } else {
        track = 3;
      }

      resultOffset = 92;
      if(session.playerSide == 0){
        if(session.attackerSide == 1){
          imageIndex = 0;
        } else {
          imageIndex = 2;
        }
      } else if(session.attackerSide == 0){
        imageIndex = 2;
      } else {
        imageIndex = 0;
      }
    }

    resultImage
        = Assets.loadImage(new StringBuffer("/img/result/0000")
        .append(imageIndex + 1).append(".png")
        .toString());
    resultSheet = MainMIDlet.loadImage(191);
    // Track 3 loads scene tracks 5 and track 4 loads scene tracks 4; any other state leaves track
    // 0 and loads none before the request.
    if(track == 3){
      MusicPlayer.instance.loadSceneTracks(5);
    } else if(track == 4){
      MusicPlayer.instance.loadSceneTracks(4);
    }

    MusicPlayer.instance.requestTrack(track, true, true);
  }

  public final void render(){
    if(!game.loaded){
      return;
    }

    // Once a result picture is loaded it replaces the battle view, centred (anchor 3 is HCENTER |
    // VCENTER) between y 13 and 30 px above the bottom; the result frame appears once frame
    // reaches 8.
    if(resultImage != null){
      int resultY = (screenHeight - 13 - 30) / 2 + 13;
      GameCanvas.graphics.drawImage(resultImage,
          screenWidth / 2, resultY, 3);
      if(frame >= 8){
        GameCanvas.drawImageClipped(GameCanvas.graphics,
            screenWidth / 2 - 21, resultY - 9,
            resultSheet, resultOffset, 0, 46, 22);
      }
    } else {
      // Clips drawing to the play area below the HUD's top strip while the field is drawn.
      GameCanvas.setClipRect(0, 13,
          screenWidth - 1, 13 + 110);
      drawBackdrop();

      // An exception in the lane drawing is caught so the launcher and HUD below are still
      // painted.
      try {
        drawSprites();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // The side launcher is drawn only while the view rests at either end.
      if(scrollX == 0){
        drawLauncher(session.sides[0].attackState, false);
      } else if(scrollX == 1840){
        drawLauncher(session.sides[1].attackState, false);
      }

      // The clip is widened to the whole screen before the HUD, which draws at the top and bottom.
      GameCanvas.setClipRect(0, 0, screenWidth - 1, screenHeight - 1);
      drawHud();
    }
  }
}
