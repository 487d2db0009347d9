import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   private static boolean startupFlag = true;
   public static int frameCounter = 0;
   public static int frameCounter2 = 0;
   public static Random random = new Random();
   public static int mode2 = 2;
   public static int phase2 = 0;
   public static SpriteSheet textRenderer = null;
   public static int frame = 0;
   private static boolean hintShown = false;
   private static boolean compactLayout = false;
   private SpriteSheet backSprite2 = null;
   private static SpriteSheet hudFont = null;
   private static SpriteSheet buttonSprites = null;
   public static Sprite animator = null;
   public static Sprite banner = null;
   public static Sprite rightSprite = null;
   public static SpriteSheet digitSprite = null;
   public static SpriteSheet auditionLayer = null;
   public static SpriteSheet bannerSprites = null;
   private SpriteSheet backgroundSprite = null;
   private Sprite[] animations = new Sprite[7];
   private static SpriteSheet spriteSheet = null;
   private static int phase = 1;
   private static boolean initialized = false;
   private static boolean roundComplete = false;
   private static int blankTile = -1;
   private static int chosenNumber = -1;
   private static int difficulty = 1;
   /**
    * Tiles taken per round. They sum to 23, one less than the 24 slots.
    */
   private static final int[] columnWidths = {6, 5, 4, 3, 1, 1, 1, 1, 1};
   private static int remaining = columnWidths[0];
   private static String limitText = null;
   private static int limitTextWidth = 0;
   private static int focusIndex = 0;
   private static int mode = 1;
   public static int pendingKeys;
   private static SpriteSheet bottomBar = null;
   private static Sprite cursorSprite = null;
   private static int[] columnOrder = {0, 1, 2, 3};
   private static boolean drawBackground = true;
   private static int menuState = 1;
   public static int hintIndex = 0;
   public static int animOffset = 0;
   public static boolean moving;
   public static boolean dragging3;
   public static int bestScore;
   private static int animationId;
   public static int levelRank;
   public static boolean isCpuTurn;
   public static final boolean[] flagTable;
   public static final boolean[] featureFlags;
   public static final int[] slotValues;
   public static int[] shuffledMap;
   public static final int[] levelTargets;
   private static int cursorRow3;
   private static int cursorCol;
   private static final int[][] gridLayout;
   public static int pendingMoves;
   private int freeCount = 24;
   private int[] freeSlots = new int[24];
   private int lockTimer = 0;
   public static boolean redrawNeeded;
   private static int dialogY;
   public static boolean hasBonus;
   private int speed = 1;
   public int frameOffset = 0;
   public static SpriteSheet aboutBanner;
   public static int cursorRow2;
   public static int bonusCount;
   public static boolean dragging;
   private static int layoutMode;
   public static String[] strings;
   public static int pointerX;
   public static int pointerY;
   public static int dragX;
   public static int dragY;
   public static boolean dragging2;
   public static int boardLeft;
   public static int boardBottom;
   public static int boardTop;
   public static int boardMidY;
   public static int cellHeight;
   public static int cellHeight2;
   public static boolean actionPending;
   public static boolean godMode;
   public static boolean noClip;
   public static boolean debugView;

   private void handleMenuInput() {
      if (!dragging3) {
         if (dragging2) {
            // The bottom bar has two hit areas, x 0..100 and x 140..240. Dragging only switches
            // sides. A tap on the side already chosen confirms it through the same mask as the
            // key.
            if (hitTestDrag(0, 276, 100, 33)) {
               banner.setFrame(3, 1);
               rightSprite.setFrame(1, 1);
               cursorSprite.moveTo(46, 285);
               moving = false;
               isCpuTurn = false;
            } else if (hitTestDrag(140, 276, 100, 33)) {
               banner.setFrame(0, 1);
               rightSprite.setFrame(2, 1);
               cursorSprite.moveTo(194 - bottomBar.frameWidth(bottomBar.frameAt(0, 0)), 285);
               moving = false;
               isCpuTurn = true;
            }
         } else if (hitTestPointer(0, 276, 100, 33)) {
            if (isCpuTurn) {
               banner.setFrame(3, 1);
               rightSprite.setFrame(1, 1);
               cursorSprite.moveTo(46, 285);
               moving = false;
               isCpuTurn = false;
            } else {
               pendingKeys = 16416;
            }
         } else if (hitTestPointer(140, 276, 100, 33)) {
            if (!isCpuTurn) {
               banner.setFrame(0, 1);
               rightSprite.setFrame(2, 1);
               cursorSprite.moveTo(194 - bottomBar.frameWidth(bottomBar.frameAt(0, 0)), 285);
               moving = false;
               isCpuTurn = true;
            } else {
               pendingKeys = 16416;
            }
         }
      }
      // This chain is else-if. The back key is checked even during the slide, and when it fires,
      // that frame's slide step is skipped.
      if ((hasKeyMask(4112, false) || hasKeyMask(8256, false)) && !dragging3) {
         isCpuTurn = !isCpuTurn;
         if (isCpuTurn) {
            banner.setFrame(0, 1);
            rightSprite.setFrame(2, 1);
            cursorSprite.moveTo(194 - bottomBar.frameWidth(bottomBar.frameAt(0, 0)), 285);
         } else {
            banner.setFrame(3, 1);
            rightSprite.setFrame(1, 1);
            cursorSprite.moveTo(46, 285);
         }
         moving = false;
         playEffect(23);
      } else if (hasKeyMask(65536, false) && !dragging3) {
         frameCounter = 0;
         phase = 1;
         setPageLevel(3);
         mode = 1;
         redrawNeeded = true;
         drawBackground = false;
      } else if (hasKeyMask(32768, false)) {
         handleBack();
      } else if (hasKeyMask(16416, false) && !dragging3) {
         // bestScore is reused as the slide offset. Returning here starts the slide on the next
         // frame.
         dragging3 = true;
         bestScore = 0;
         playEffect(12);
         return;
      } else if (dragging3) {
         // Slide the chosen side out of the screen, then continue
         boolean completed = false;
         // Moves 4 pixels a frame. The left banner slides off to the left until the offset passes
         // its frame width. Otherwise the right sprite slides right from its resting x until it
         // passes 240.
         if (isCpuTurn) {
            bestScore = bestScore + 4;
            if (bestScore - 0 > backgroundSprite.frameWidth(backgroundSprite.frameAt(4, 0))) {
               completed = true;
            }

            banner.moveTo(0 - bestScore, 280);
         } else {
            bestScore = bestScore + 4;
            int slideX = 240 - backgroundSprite.frameWidth(backgroundSprite.frameAt(6, 0)) - 0 + bestScore;
            if (slideX > 240) {
               completed = true;
            }

            rightSprite.moveTo(slideX, 280);
         }

         // Both sprites return to their resting positions before advanceLevel, so the bar is laid
         // out again for the next visit.
         if (completed) {
            dragging3 = false;
            banner.moveTo(0, 280);
            rightSprite.moveTo(240 - backgroundSprite.frameWidth(backgroundSprite.frameAt(6, 0)), 280);
            advanceLevel();
         }
      }
   }

   private void advanceLevel() {
      // Only difficulty 4 triggers a page change here.
      switch (difficulty) {
      case 4:
         if (!isCpuTurn) {
            dialogY = 150;
            if (dragging) {
               speed = 3;
            } else {
               speed = 1;
            }
            setPageLevel(8);
         } else {
            setPageLevel(4);
            menuState = 11;
            animator.reset();
            animationId = 14;
            animator.setFrame(animationId, 1);
            setupTextPage(-1, strings[84], 220, 2);
         }
         break;
      default:
         break;
      }
   }

   private void startLevel() {
      if (!roundComplete) {
         drawBackground = false;
         if (dragging) {
            layoutMode = 1;
            setPageLevel(9);
         } else {
            setPageLevel(2);
            hasBonus = false;
            dialogY = 401;
            phase = 3;
         }
      } else {
         showResultMessage();
         frameCounter = 0;
         focusIndex = -1;
         setPageLevel(4);
         hintIndex = calculateScore();
         roundComplete = true;
         menuState = 2;
         animationId = 23;
         animator.setFrame(animationId, 1);
         mode2 = 2;
         phase2 = 0;
      }
   }

   // Marks up to count free tiles as taken, scanning forward or backward
   private static void markTiles(int count, boolean fromStart) {
      int row = 0;
      int slot = 0;
      if (fromStart) {
         for (row = 0; row < 24; row++) {
            if (count <= 0) {
               break;
            }

            if (row != blankTile && !featureFlags[row]) {
               for (slot = 0; slot < 24; slot++) {
                  if (slotValues[slot] == row) {
                     break;
                  }
               }

               flagTable[slot] = true;
               featureFlags[row] = true;
               count--;
            }
         }
      } else {
         for (row = 23; row >= 0; row--) {
            if (count <= 0) {
               break;
            }

            if (row != blankTile && !featureFlags[row]) {
               for (slot = 0; slot < 24; slot++) {
                  if (slotValues[slot] == row) {
                     break;
                  }
               }

               flagTable[slot] = true;
               featureFlags[row] = true;
               count--;
            }
         }
      }
   }

   /**
    * Wraps from the last row back to the first. At least one slot must be neither taken nor the
    * blank, or the loop never ends.
    */
   private static void findNextSlot() {
      boolean found = false;
      int rowIndex = 0;
      int col = 0;
      while (!found) {
         for (; col < gridLayout[rowIndex].length; ++col) {
            if (!flagTable[gridLayout[rowIndex][col] - 1] && blankTile != slotValues[gridLayout[rowIndex][col] - 1]) {
               cursorRow3 = rowIndex;
               cursorCol = col;
               found = true;
               break;
            }
         }

         col = 0;
         rowIndex++;
         if (rowIndex >= gridLayout.length) {
            rowIndex = 0;
         }
      }
   }

   /**
    * Fills gridLayout with 1-based slot numbers in reading order and skips the slot that holds
    * blankTile. If slotValues[2] is the blank, the cells read 1, 2, 4, 5 and so on. With blankTile
    * at -1, nothing is skipped.
    */
   private static void buildGrid() {
      int num = 1;

      for (int row = 0; row < gridLayout.length; row++) {
         for (int col = 0; col < gridLayout[row].length; col++) {
            if (blankTile == slotValues[num - 1]) {
               num++;
            }

            gridLayout[row][col] = num;
            if (blankTile != slotValues[num - 1]) {
               num++;
            }
         }
      }
   }

   private void updateSelection() {
      switch (phase) {
      case 1: {
         int prevRow = cursorRow3;
         int prevCol = cursorCol;
         // Hit-testing uses boardTop as the x origin and boardLeft as the y origin. Rows are
         // clamped to 0..4. Odd rows start at boardMidY and hold at most four columns.
         if (!actionPending && isInsideRect(boardTop, boardLeft, 5 * cellHeight, boardBottom - boardLeft)) {
            cursorRow3 = (dragY - boardLeft) / cellHeight2;
            if (cursorRow3 > 4) {
               cursorRow3 = 4;
            }

            if (cursorRow3 < 0) {
               cursorRow3 = 0;
            }

            if (cursorRow3 % 2 == 0) {
               cursorCol = (dragX - boardTop) / cellHeight;
            } else {
               cursorCol = (dragX - boardMidY) / cellHeight;
               if (cursorCol > 3) {
                  cursorCol = 3;
               }
            }

            // A taken tile cannot be selected: the previous cursor is restored, and the early
            // return also skips collectFreeSlots for this frame.
            if (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
               cursorRow3 = prevRow;
               cursorCol = prevCol;
               return;
            }

            if (prevRow == cursorRow3 && prevCol == cursorCol) {
               actionPending = false;
            } else {
               actionPending = true;
               playEffect(13);
            }
         }

         if (!dragging2 && hitTestPointer(boardTop, boardLeft, 5 * cellHeight, boardBottom - boardLeft)) {
            cursorRow3 = (pointerY - boardLeft) / cellHeight2;
            if (cursorRow3 > 4) {
               cursorRow3 = 4;
            }

            if (cursorRow3 < 0) {
               cursorRow3 = 0;
            }

            if (cursorRow3 % 2 == 0) {
               cursorCol = (pointerX - boardTop) / cellHeight;
            } else {
               cursorCol = (pointerX - boardMidY) / cellHeight;
               if (cursorCol > 3) {
                  cursorCol = 3;
               }
            }

            if (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
               cursorRow3 = prevRow;
               cursorCol = prevCol;
               return;
            }

            // A second tap on the same tile confirms it
            if (prevRow == cursorRow3 && prevCol == cursorCol && !actionPending) {
               pendingKeys = 16416;
            } else {
               actionPending = false;
            }
         } else if (dragging2 && hitTestDrag(boardTop, boardLeft, 5 * cellHeight, boardBottom - boardLeft)) {
            cursorRow3 = (dragY - boardLeft) / cellHeight2;
            if (cursorRow3 % 2 == 0) {
               cursorCol = (dragX - boardTop) / cellHeight;
            } else {
               cursorCol = (dragX - boardMidY) / cellHeight;
               if (cursorCol > 3) {
                  cursorCol = 3;
               }
            }

            if (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
               cursorRow3 = prevRow;
               cursorCol = prevCol;
               return;
            }

            if (cursorRow3 != prevRow || cursorCol != prevCol) {
               playEffect(13);
            }
         }

         if (hasKeyMask(4112, false)) {
            --cursorCol;
            if (cursorCol < 0) {
               cursorCol = gridLayout[cursorRow3].length - 1;
            }

            // Wraps within the row past taken tiles. The row must keep at least one free tile, or
            // this loop never ends.
            while (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
               --cursorCol;
               if (cursorCol < 0) {
                  cursorCol = gridLayout[cursorRow3].length - 1;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(8256, false)) {
            ++cursorCol;
            if (cursorCol > gridLayout[cursorRow3].length - 1) {
               cursorCol = 0;
            }

            while (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
               ++cursorCol;
               if (cursorCol > gridLayout[cursorRow3].length - 1) {
                  cursorCol = 0;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(1028, false)) {
            --cursorRow3;
            if (cursorRow3 < 0) {
               cursorRow3 = gridLayout.length - 1;
            }

            if (cursorCol >= gridLayout[cursorRow3].length) {
               cursorCol = gridLayout[cursorRow3].length - 1;
            }

            while (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
               if (cursorCol >= gridLayout[cursorRow3].length) {
                  cursorCol = gridLayout[cursorRow3].length - 1;
               }

               boolean rowBlocked = true;
               // The scan starts from whichever end of the row is nearer the old column. With five
               // tiles and column 3, 3 > 2, so it scans down from column 4. If the whole row is
               // taken, the cursor moves on another row.
               if (cursorCol > gridLayout[cursorRow3].length >> 1) {
                  for (int col = gridLayout[cursorRow3].length - 1; col >= 0; --col) {
                     if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                        cursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               } else {
                  for (int col = 0; col < gridLayout[cursorRow3].length; ++col) {
                     if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                        cursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               }

               if (rowBlocked) {
                  --cursorRow3;
               }

               if (cursorRow3 < 0) {
                  cursorRow3 = gridLayout.length - 1;
               }

               if (cursorCol > gridLayout[cursorRow3].length - 1) {
                  cursorCol = gridLayout[cursorRow3].length - 1;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(2304, false)) {
            ++cursorRow3;
            if (cursorRow3 > gridLayout.length - 1) {
               cursorRow3 = 0;
            }

            if (cursorCol >= gridLayout[cursorRow3].length) {
               cursorCol = gridLayout[cursorRow3].length - 1;
            }

            while (flagTable[gridLayout[cursorRow3][cursorCol] - 1] || blankTile == slotValues[gridLayout[cursorRow3][cursorCol] - 1]) {
               if (cursorCol >= gridLayout[cursorRow3].length) {
                  cursorCol = gridLayout[cursorRow3].length - 1;
               }

               boolean rowBlocked = true;
               if (cursorCol > gridLayout[cursorRow3].length >> 1) {
                  for (int col = gridLayout[cursorRow3].length - 1; col >= 0; --col) {
                     if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                        cursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               } else {
                  for (int col = 0; col < gridLayout[cursorRow3].length; ++col) {
                     if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                        cursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               }

               if (rowBlocked) {
                  ++cursorRow3;
               }

               if (cursorRow3 > gridLayout.length - 1) {
                  cursorRow3 = 0;
               }

               if (cursorCol > gridLayout[cursorRow3].length - 1) {
                  cursorCol = gridLayout[cursorRow3].length - 1;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(16416, false)) {
            // Confirm does nothing while lockTimer is nonzero. When blankTile is set, the value
            // under the cursor becomes focusIndex instead of the tile being placed.
            if (lockTimer == 0) {
               if (blankTile != -1) {
                  initialized = true;
                  frameCounter = 0;
                  hasBonus = true;
                  phase = 3;
                  mode = 1;
                  focusIndex = slotValues[gridLayout[cursorRow3][cursorCol] - 1];
               } else {
                  placeTile();
                  redrawNeeded = true;
                  drawBackground = true;
                  pauseSound();
               }
            }
         } else if (hasKeyMask(32768, false)) {
            handleBack();
         } else if (hasKeyMask(65536, false)) {
            focusIndex = -1;
            frameCounter = 0;
            setPageLevel(3);
            mode = 1;
            focusIndex = -1;
         }
         break;
      }
      case 3:
         if (hasBonus) {
            resetAnimation();
            phase = 2;
         } else {
            dialogY = 150;
            phase = 1;
         }
         break;
      default:
         break;
      }

      this.collectFreeSlots();
   }

   /**
    * Lists the slot indices that are neither taken nor the blank. freeCount is the number shown as
    * "freeCount / 24".
    */
   private void collectFreeSlots() {
      int idx = 0;
      for (int i = 0; i < 24; i++) {
         if (!flagTable[i] && slotValues[i] != blankTile) {
            freeSlots[idx++] = i;
         }
      }
      this.freeCount = idx;
   }

   private void restartRandom() {
      this.resetRandomStart();
   }

   // Fills slotValues with a random permutation of 0..23
   private void resetRandomStart() {
      chosenNumber = -1;
      int count = 0;
      // The remainder is taken before Math.abs, so the result is always in 0..23, even for
      // Integer.MIN_VALUE.
      int first = Math.abs(random.nextInt() % 24);
      slotValues[0] = first;
      flagTable[0] = false;
      featureFlags[0] = false;
      ++count;
      boolean done = false;

      // Rejection sampling: repeated values are drawn again until all 24 slots hold distinct
      // values. This also clears both flag arrays for every index.
      while (!done) {
         boolean unique = true;
         int value = Math.abs(random.nextInt() % 24);
         for (int i = 0; i < count; ++i) {
            if (slotValues[i] == value) {
               unique = false;
               break;
            }
         }

         if (unique) {
            slotValues[count] = value;
            flagTable[count] = false;
            featureFlags[count] = false;
            ++count;
            if (count > 23) {
               done = true;
            }
         }
      }

      this.collectFreeSlots();
   }

   private void paintPhase(Graphics g) {
      int var2;
      switch (phase) {
      case 1:
         drawOverlayBottom(g);
         // This is the number of tiles already taken this round. It runs from 0 to
         // columnWidths[difficulty - 1] - 1 and selects the prompt string.
         var2 = columnWidths[difficulty - 1] - remaining;
         String var9 = textRenderer.wrapText(strings[181 + var2], 220);
         textRenderer.setFontIndex(0);
         textRenderer.drawText(g, var9, 120, dialogY - 40 + 20, 3, 0, var9.length());
         this.paintHeader(g);
         textRenderer.setFontIndex(3);
         drawSoftKeys(g, 44, 45);
         textRenderer.setFontIndex(0);
         return;
      case 2:
         drawOverlayTop(g);
         drawBoard(g);
         break;
      default:
         break;
      }
   }

   private void paintHeader(Graphics g) {
      aboutBanner.drawFrame(g, 0, 120, 0, 0, 0, 0);
      setPhase(Integer.MAX_VALUE);
      // The fill starts one pixel below the box top and ends one pixel above its bottom, so the
      // box's top and bottom edges stay visible.
      drawBox(g, 0, 150, 240, 180);
      g.setColor(0);
      g.fillRect(0, 151, 240, 178);
      this.paintGrid2(g);
   }

   private void paintGrid2(Graphics g) {
      int dx = spriteSheet.frameWidth(spriteSheet.frameAt(0, 0));
      int dy = spriteSheet.frameHeight(spriteSheet.frameAt(0, 0));
      int dw = spriteSheet.frameWidth(spriteSheet.frameAt(50, 0));
      int dh = spriteSheet.frameHeight(spriteSheet.frameAt(50, 0));
      int nGapY = 8;
      int nGapX = 10;
      int nLoops = 0;
      for (int j = 0; j < gridLayout.length; j++) {
         int y = 180 + j * (dy + nGapY);

         // Each row is centered on the 240-pixel width. With 30-pixel tiles and five of them, the
         // row spans 40 * 5 - 10 = 190 pixels and starts at x = 25.
         nLoops = (dx + nGapX) * gridLayout[j].length - nGapX;
         int x = (240 - nLoops) >> 1;
         for (int i = 0; i < gridLayout[j].length; i++) {
            int y2 = x + i * (dx + nGapX);
            if (!flagTable[gridLayout[j][i] - 1] && blankTile != slotValues[gridLayout[j][i] - 1]) {
               // The cursor tile is left out here and drawn last with its highlighted frame, so it
               // sits on top. Frame numbers are offset by slot number, not by tile value.
               if (j != cursorRow3 || i != cursorCol) {
                  spriteSheet.drawFrame(g, 98, 0, y2, y, 0, 0, 0);
                  spriteSheet.drawFrame(g, 0 + (gridLayout[j][i] - 1), 0, y2, y, 0, 0, 0);
               }
            } else {
               spriteSheet.drawFrame(g, 98, 0, y2, y, 0, 0, 0);
               spriteSheet.drawFrame(g, 74 + (gridLayout[j][i] - 1), 0, y2, y, 0, 0, 0);
            }
         }
      }

      nLoops = (dx + nGapX) * gridLayout[cursorRow3].length - nGapX;
      int x = ((240 - nLoops) >> 1) + cursorCol * (dx + nGapX) - 4;
      int y = 180 + cursorRow3 * (dy + nGapY) - 6;
      spriteSheet.drawFrame(g, 50 + (gridLayout[cursorRow3][cursorCol] - 1), 0, x, y, 0, 0, 0);
      cursorSprite.moveTo(x + (dw >> 1), y + (dh >> 1));
      cursorSprite.draw(g);
      textRenderer.setFontIndex(3);
      if (phase == 1) {
         textRenderer.drawText(g, strings[shuffledMap[gridLayout[cursorRow3][cursorCol] - 1]], 120, 165, 3);
      }

      String var10 = new StringBuffer().append(freeCount).append(" / ").append(24).toString();
      textRenderer.drawText(g, var10, 120, dialogY + 180 + 5, 1);
      textRenderer.setFontIndex(0);
   }

   private void placeTile() {
      frameCounter = 0;
      pendingMoves = 0;
      flagTable[gridLayout[cursorRow3][cursorCol] - 1] = true;
      featureFlags[slotValues[gridLayout[cursorRow3][cursorCol] - 1]] = true;
      // Each branch leaves remaining at 1, so the decrement below always ends the round. With
      // debugView at the first round (difficulty 1, remaining 6), count is 5+4+3+1+1+1+1+1 + 6 - 2
      // = 21. With the tile just placed that makes 22 taken, leaving one free tile besides the
      // blank for the last round.
      if (godMode) {
         markTiles(remaining - 1, true);
         remaining = 1;
      } else if (noClip || debugView) {
         int sum = 0;

         for (int level = difficulty; level < columnWidths.length; ++level) {
            sum += columnWidths[level];
         }

         int count = sum + remaining - 1 - 1;
         if (noClip) {
            markTiles(count, true);
         } else {
            markTiles(count, false);
         }

         remaining = 1;
         difficulty = columnWidths.length - 1;
      }

      mode2 = 2;
      phase2 = 0;
      // difficulty is one past the index of the current round's entry in columnWidths. When a
      // round runs out, remaining is loaded from the next entry. Once difficulty reaches 9,
      // nothing below runs.
      if (difficulty < columnWidths.length) {
         --remaining;
         if (remaining < 1) {
            remaining = columnWidths[difficulty];
            ++difficulty;
            roundComplete = true;
         } else {
            roundComplete = false;
            // Entry 81 is used when more than one tile is left and entry 82 when exactly one is.
            limitText = new StringBuffer().append(strings[80]).append(" ").append(remaining).append(strings[remaining > 1 ? 81 : 82]).toString();
            limitTextWidth = textRenderer.textWidth(limitText);
         }
         int elt = slotValues[gridLayout[cursorRow3][cursorCol] - 1];

         // levelTargets is indexed by tile value, not by slot.
         levelRank = levelTargets[elt];
         // Only the values 0, 1, 22 and 23 open a text page; each of them picks one of two strings
         // at random. Every other value goes back to page level 3.
         if (elt == 0 || elt == 1 || elt == 22 || elt == 23) {
            int textId = 0;
            setPageLevel(4);
            menuState = 10;
            if (elt >= 22) {
               animationId = 20;
               textId = 206 + Math.abs(random.nextInt() % 2);
            } else if (elt == 0 || elt == 1) {
               animationId = 18;
               textId = 209 + Math.abs(random.nextInt() % 2);
            }

            String strScore = new StringBuffer().append("").append(levelRank).toString();
            String sMoves;
            if (elt == 0) {
               sMoves = new StringBuffer().append("0,0").append(strScore).append("}").toString();
            } else {
               sMoves = formatScore(strScore);
            }

            String template = strings[textId];
            String text;
            if (elt == 1) {
               text = fillTemplate(template, "***", strings[455 + this.frameOffset]);
            } else {
               text = fillTemplate(template, "***", sMoves);
            }
            setupTextPage(-1, text, 216, 2);
            drawBackground = false;
            animator.reset();
            animator.setFrame(animationId, 1);
         } else {
            animations[0].setFrame(0, 1);
            mode = 2;
            setPageLevel(3);
         }
      }
   }

   /**
    * The blank's slot is counted too unless it has been flagged.
    */
   private static int countUnsolved() {
      int count = 0;
      for (int i = 23; i >= 0; i--) {
         if (!flagTable[i]) {
            count++;
         }
      }
      return count;
   }
}
