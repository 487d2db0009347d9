import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static boolean sharedFlag = false;
   public static String[] textLines;
   public static int stateTimer = 0;
   public static int endingStep = 0;
   public static int auxValue = 0;
   public static Random random = new Random();
   public static int linesPerPage = 2;
   public static int firstLine = 0;
   public static Sprite font = null;
   public static int auxIndex = 0;
   private static Sprite titleSprite = null;
   private Sprite menuSprite = null;
   private Sprite frameSprite = null;
   private static Sprite arrowSprite = null;
   private static Sprite smallFont = null;
   private static Sprite digitSprite = null;
   public static Sprite panelSprite = null;
   public static Sprite presenterOverlay = null;
   public static Actor presenter = null;
   public static Actor leftButton = null;
   public static Actor rightButton = null;
   public static Sprite bodySpriteA = null;
   public static Sprite bodySpriteB = null;
   public static Actor baseActorA = null;
   public static Actor baseActorB = null;
   public static Sprite topSprite = null;
   public static Sprite headSpriteA = null;
   public static Sprite headSpriteB = null;
   public static Sprite layerSpriteA = null;
   public static Sprite layerSpriteB = null;
   public static Sprite cardSprite = null;
   public static Sprite lampSprite = null;
   public static Sprite reelSprite = null;
   public static Sprite iconSprite = null;
   private static Sprite effectSprite = null;
   private static Sprite popupSprite = null;
   private Sprite buttonSprite = null;
   private Sprite tabSprite = null;
   private static Sprite hudSprite = null;
   private static Sprite markerSprite = null;
   private static Sprite starSprite = null;
   private static Sprite badgeSprite = null;
   private static Sprite numberSprite = null;
   private static Actor resultActor = null;
   private static int menuMode = 1;
   private static boolean resultReady = false;
   private static boolean resultShown = false;
   private static int prizeIndex = -1;
   private static int level = -1;
   private static int round = 1;
   /**
    * The game ends after the round equal to this array's length (9), since nextRound stops there.
    * quota starts from the first entry (6).
    */
   private static final int[] roundQuotas = {6, 5, 4, 3, 1, 1, 1, 1, 1};
   private static int quota = roundQuotas[0];
   private static String roundText = null;
   private static String quotaText = null;
   private static int roundTextWidth = 0;
   private static int quotaTextWidth = 0;
   private static int pendingCount = 0;
   private static int menuCursor = 1;
   public static int frameCount;
   public static int pendingKey;
   public static int keyHeld;
   public static int keyReleased;
   private static Sprite cursorSprite = null;
   private static Actor cursorActor = null;
   private static boolean textPending = true;
   public static int fadeLevel = 0;
   private static int page = 1;
   public static int messageMode = -1;
   public static int score = 0;
   public static boolean fromRules = false;
   public boolean countdownDrawn = false;
   public static int pose;
   public static boolean cursorShown;
   public static boolean sliding;
   public static int slideOffset;
   private static int presenterAnim;
   public static boolean rightSelected;
   public static final boolean[] progressFlags;
   public static final int[] prizeValues;
   public static boolean textDirty;
   private static int bonusTimer;
   public static boolean bonusShown;
   private static int payoutStep;
   public boolean showPayout = false;
   private static int boxY;
   private static int boxHeight;
   private static int commentLine;
   private static int commentsLeft;
   public static Sprite scoreSprite;
   public static Actor scoreActor;
   public static int side;
   private static int prize;
   private static boolean scoreBanked;
   public static final int[] targetScores;
   public static int stageNumber;
   public static boolean showTarget;
   public static boolean challengeMode;
   private static int altSide;
   private static int altVariant;
   private static int altHeadStyle;
   private static int altBodyStyle;
   private static int altLayerStyle;
   private static int challengeStep;
   private int endingPhase = 1;
   private int endingDelay = 1;
   private boolean showResultActor = false;
   public static String[] labels;
   public static boolean touchMode;
   public static int creditCount;
   private static byte[] appearance;

   /**
    * Paints in this order: background, base, body, layer, head, top. Each later layer covers the
    * one before. appearance holds the layer frame at [0], the head variant at [1], the head frame
    * at [2] and the body frame at [3]. pose 1 and 2 select body frames 2 and 3; any other pose
    * selects frame 1.
    */
   private static void drawCharacter(Graphics g) {
      drawBackground(g);
      if (side == 1) {
         bodySpriteA.setFrame(appearance[3]);
         baseActorA.setLocation(0, 80);
         baseActorA.paint(g);
         if (pose == 1) {
            bodySpriteA.paintFrame(g, 2, 0, 0, 80, 0, 0, 0);
         } else if (pose == 2) {
            bodySpriteA.paintFrame(g, 3, 0, 0, 80, 0, 0, 0);
         } else {
            bodySpriteA.paintFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }

         layerSpriteA.setFrame(appearance[0]);
         layerSpriteA.paintFrame(g, 0, 0, 0, 80, 0, 0, 0);
         headSpriteA.setFrame(appearance[2]);
         // Each head variant has three pose frames on this side, e.g. variant 2 with pose 1 uses
         // frame 7. Side B below uses the variant alone and ignores pose.
         headSpriteA.paintFrame(g, 0 + (appearance[1] * 3 + pose), 0, 0, 80, 0, 0, 0);
         if (topSprite != null) {
            topSprite.paintFrame(g, 0, 0, 0, 80, 0, 0, 0);
            return;
         }
      } else {
         bodySpriteB.setFrame(appearance[3]);
         baseActorB.setLocation(0, 80);
         baseActorB.paint(g);
         if (pose == 1) {
            bodySpriteB.paintFrame(g, 2, 0, 0, 80, 0, 0, 0);
         } else if (pose == 2) {
            bodySpriteB.paintFrame(g, 3, 0, 0, 80, 0, 0, 0);
         } else {
            bodySpriteB.paintFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }

         layerSpriteB.setFrame(appearance[0]);
         layerSpriteB.paintFrame(g, 0, 0, 0, 80, 0, 0, 0);
         headSpriteB.setFrame(appearance[2]);
         headSpriteB.paintFrame(g, 0 + appearance[1], 0, 0, 80, 0, 0, 0);
         if (topSprite != null) {
            topSprite.paintFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }
      }
   }

   private static void drawAltCharacter(Graphics g) {
      drawBackground(g);
      if (altSide == 1) {
         bodySpriteA.setFrame(altBodyStyle);
         baseActorA.setLocation(0, 80);
         baseActorA.paint(g);
         if (pose == 1) {
            bodySpriteA.paintFrame(g, 2, 0, 0, 80, 0, 0, 0);
         } else if (pose == 2) {
            bodySpriteA.paintFrame(g, 3, 0, 0, 80, 0, 0, 0);
         } else {
            bodySpriteA.paintFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }

         layerSpriteA.setFrame(altLayerStyle);
         layerSpriteA.paintFrame(g, 0, 0, 0, 80, 0, 0, 0);
         headSpriteA.setFrame(altHeadStyle);
         headSpriteA.paintFrame(g, 0 + (altVariant * 3 + pose), 0, 0, 80, 0, 0, 0);
         topSprite.paintFrame(g, 0, 0, 0, 80, 0, 0, 0);
         return;
      }

      bodySpriteB.setFrame(altBodyStyle);
      baseActorB.setLocation(0, 80);
      baseActorB.paint(g);
      if (pose == 1) {
         bodySpriteB.paintFrame(g, 2, 0, 0, 80, 0, 0, 0);
      } else if (pose == 2) {
         bodySpriteB.paintFrame(g, 3, 0, 0, 80, 0, 0, 0);
      } else {
         bodySpriteB.paintFrame(g, 1, 0, 0, 80, 0, 0, 0);
      }

      layerSpriteB.setFrame(altLayerStyle);
      layerSpriteB.paintFrame(g, 0, 0, 0, 80, 0, 0, 0);
      headSpriteB.setFrame(altHeadStyle);
      headSpriteB.paintFrame(g, 0 + altVariant, 0, 0, 80, 0, 0, 0);
      topSprite.paintFrame(g, 1, 0, 0, 80, 0, 0, 0);
   }

   /**
    * The side picks the badge frame (48 or 49). The level digit is then drawn over it at frame 24
    * + level, e.g. level 3 uses frame 27.
    */
   private static void drawLevelBadge(Graphics g) {
      if (side == 1) {
         hudSprite.paintFrame(g, 48, 0, 129, 307, 0, 0, 0);
      } else {
         hudSprite.paintFrame(g, 49, 0, 129, 307, 0, 0, 0);
      }

      hudSprite.paintFrame(g, 24 + level, 0, 129, 307, 0, 0, 0);
   }

   private void paintScreen(Graphics g) {
      if (page != 7 && page != 9) {
         drawStage(g);
         // The overlay is drawn before the presenter, so the presenter stays on top. It appears
         // only while the counter is past 11.
         if (presenter.counter > 11) {
            presenterOverlay.paintAnimation(g, 0, 0, 80, 0, 0, 0);
         }

         presenter.setLocation(0, 80);
         presenter.paint(g);
      } else if (page == 7 || page == 9) {
         if (challengeMode) {
            drawAltCharacter(g);
         } else {
            drawCharacter(g);
         }

         drawLevelBadge(g);
      }

      switch (page) {
         case 1 -> drawSoftButtons(g, 44, 43);
         case 2 -> drawSoftButtons(g, 44, 43);
         case 3 -> drawSoftButtons(g, 44, 46);
         case 4 -> drawSoftButtons(g, 44, 46);
         case 5 -> {
            this.countdownDrawn = true;
            drawSoftButtons(g, 44, 46);
         }
         case 6 -> drawSoftButtons(g, 44, 46);
         case 7 -> {
            if (challengeMode) {
               if (this.showResultActor) {
                  resultActor.setLocation(0, 200);
                  resultActor.paint(g);
                  if (resultActor.isBusy() && frameCount % 10 > 5) {
                     font.drawString(g, labels[140], 120, 372, 3);
                  }
               }
            } else if (scoreActor.isBusy()) {
               scoreSprite.paintFrame(g, 1, scoreActor.vOffset, 120, 10, 0, 0, 0);
               // Scores of 100 and up are shown divided by 100, e.g. 2500 shows as "25"; smaller
               // scores are shown as they are.
               String scoreText = formatScore(score < 100 ? "" + score : "" + score / 100);
               font.drawString(g, scoreText, 120, 10 + (scoreSprite.getHeight(scoreSprite.frameAt(1, scoreActor.vOffset)) >> 1) + 0, 3);
               if (showTarget) {
                  int width = scoreSprite.getWidth(scoreSprite.frameAt(1, scoreActor.vOffset));
                  int height = scoreSprite.getHeight(scoreSprite.frameAt(1, scoreActor.vOffset));
                  // Shift binds looser than minus, so this is (240 - width) >> 1, which centres
                  // the frame. Width 200 gives x = 20 and a panel 200 wide.
                  int x = 240 - width - 0 >> 1;
                  setPanelColor(-872415232);
                  drawPanel(g, x, 10 + height, 240 - (x << 1), smallFont.getHeight(0) + 1);
                  // target reached: highlight the target line
                  if (score / 100 >= targetScores[stageNumber - 1]) {
                     smallFont.setFrame(1);
                  } else {
                     smallFont.setFrame(2);
                  }

                  String target = labels[158] + " " + formatNumber("" + targetScores[stageNumber - 1]);
                  smallFont.drawString(g, target, 120, 10 + height + 1, 1);
                  // Set the font back to frame 1 so later text drawn with smallFont does not keep
                  // the frame chosen above.
                  smallFont.setFrame(1);
               }
            } else {
               scoreActor.paint(g);
            }

            if (challengeMode) {
               drawSoftButtons(g, 44, 46);
               return;
            }

            this.buttonSprite.paintFrame(g, 8, 0, 120, 288, 0, 0, 0);
            leftButton.paint(g);
            rightButton.paint(g);
            if (leftButton.isBusy() && rightButton.isBusy() && !sliding) {
               cursorActor.paint(g);
            } else if (rightSelected) {
               cursorSprite.paintFrame(g, 0, 0, 194 - cursorSprite.getWidth(cursorSprite.frameAt(0, 0)), 285, 0, 0, 0);
            } else {
               cursorSprite.paintFrame(g, 0, 0, 46, 285, 0, 0, 0);
            }

            if (!sliding) {
               drawSoftButtons(g, 44, 45);
               return;
            }

            drawSoftButtons(g, 44, 46);
         }
         case 8 -> drawSoftButtons(g, 44, 46);
         case 9 -> {
            if (!challengeMode) {
               this.buttonSprite.paintFrame(g, 8, 0, 120, 288, 0, 0, 0);
               leftButton.paint(g);
               rightButton.paint(g);
               if (leftButton.isBusy() && rightButton.isBusy() && !sliding) {
                  cursorActor.paint(g);
               } else if (rightSelected) {
                  cursorSprite.paintFrame(g, 0, 0, 194 - cursorSprite.getWidth(cursorSprite.frameAt(0, 0)), 285, 0, 0, 0);
               } else {
                  cursorSprite.paintFrame(g, 0, 0, 46, 285, 0, 0, 0);
               }

               if (!sliding) {
                  drawSoftButtons(g, 44, 45);
                  return;
               }

               drawSoftButtons(g, 44, 46);
               return;
            }

            drawSoftButtons(g, 44, 46);
         }
         case 10 -> drawSoftButtons(g, 44, 46);
         case 11 -> {
            // fadeLevel is moved into the top byte of the colour, e.g. 128 gives 0x80000000. Below
            // 8 no panel is drawn.
            if (fadeLevel >= 8) {
               setPanelColor(fadeLevel << 24);
               drawPanel(g, 0, 0, 240, 400);
            }

            drawSoftButtons(g, 44, 46);
         }
         case 12 -> {
            setPanelColor(-1728053248);
            drawPanel(g, 0, 240, 240, 35);
            font.drawString(g, labels[364], 120, 257, 3);
            int textWidth = font.measure(labels[364]);
            int iconHeight = iconSprite.getHeight(iconSprite.frameAt(26, 0));
            // The text is centred at 120, so its right edge is at 120 + textWidth / 2 and the icon
            // starts there. Vertically it is centred in the 35-pixel strip, e.g. an icon 15 high
            // sits at 240 + 10.
            iconSprite.paintFrame(g, 26, 0, 120 + (textWidth >> 1), 240 + (35 - iconHeight >> 1), 0, 0, 0);
            drawSoftButtons(g, 44, 46);
         }
         default -> {
         }
      }
   }

   /**
    * Does nothing without a presenter or with a negative counter. While busy, and unless the
    * counter is 17, it restarts an animation by counter: up to 4 gives 1, 5 to 11 gives 6, 12 to
    * 23 gives 13, and 24 or more gives presenterAnim.
    */
   private static void updatePresenter() {
      if (presenter == null) {
         return;
      }

      if (presenter.counter < 0) {
         return;
      }

      int anim = presenterAnim;
      if (presenter.isBusy() && presenter.counter != 17) {
         if (presenter.counter > 11) {
            if (presenter.counter < 24) {
               anim = 13;
            }

            presenter.reset();
            presenter.setState(anim, 1);
            return;
         }

         int idleAnim;
         if (presenter.counter > 4) {
            idleAnim = 6;
         } else {
            idleAnim = 1;
         }

         presenter.reset();
         presenter.setState(idleAnim, 1);
      }
   }

   private void nextRound() {
      pendingCount = 0;
      // Another round is played unless countUnsolved() is exactly 1 or the last round has been
      // reached. In either of those cases it goes straight to payout.
      if (countUnsolved() + 1 != 2 && round != roundQuotas.length) {
         page = 11;
         presenter.reset();
         presenterAnim = 14;
         presenter.setState(presenterAnim, 1);
         stateTimer = 0;
         textDirty = true;
         int line = Math.abs(random.nextInt()) % 3;
         // Once progressFlags[23] is set, the round message is skipped and no text lines are
         // shown.
         if (!progressFlags[23]) {
            setupTextPage(135 + line, "", 220, 2);
            return;
         }

         textLines = null;
         return;
      }

      this.startPayout();
   }

   private void showRules() {
      textDirty = true;
      fromRules = true;
      enterChoice();
   }

   private static void enterSelect() {
      page = 3;
      playEffect(17);
      stateTimer = 0;
   }

   /**
    * Opens with the right option selected. The button states 0/2 and the cursor position must
    * match the right-hand branch in handleChoiceInput.
    */
   private static void enterChoice() {
      stateTimer = 0;
      page = 2;
      leftButton.setState(0, 1);
      rightButton.setState(2, 1);
      cursorActor.setLocation(194 - cursorSprite.getWidth(cursorSprite.frameAt(0, 0)), 285);
      presenter.reset();
      presenterAnim = 14;
      presenter.setState(presenterAnim, 1);
      cursorShown = false;
      textDirty = true;
      if (challengeMode) {
         setupTextPage(371, "", 220, 2);
      } else {
         setupTextPage(138, "", 220, 2);
      }

      textPending = true;
   }

   private static void advanceText() {
      stateTimer = 0;
      if (firstLine + linesPerPage < textLines.length) {
         presenter.reset();
         presenter.setState(presenterAnim, 1);
         firstLine += linesPerPage;
         // the last line of a single-line message gets its own smaller box
         if (messageMode == 1 && firstLine + linesPerPage >= textLines.length) {
            linesPerPage = 1;
            // One line gives boxHeight = 15 + 9 = 24 and boxY = 87 - 24 - 1 - 3 = 59.
            boxHeight = linesPerPage * 15 + 9;
            boxY = 87 - boxHeight - 1 - 3;
         }

         textPending = true;
         return;
      }

      enterFinalResults();
   }

   /**
    * When the text runs out, the next step is chosen here. Coming from the rules it returns to
    * page 9, challenge mode goes to page 12, and anything else goes to selection. fromRules is
    * cleared so the next pass does not return to page 9.
    */
   private void advanceIntroText() {
      stateTimer = 0;
      if (firstLine + linesPerPage < textLines.length) {
         firstLine += linesPerPage;
         textPending = true;
         return;
      }

      textDirty = true;
      if (fromRules) {
         page = 9;
         stateTimer = 0;
         fromRules = false;
         textPending = false;
         return;
      }

      if (challengeMode) {
         page = 12;
         stateTimer = 0;
         textPending = false;
         return;
      }

      enterSelect();
   }

   private static void enterCountdownIntro() {
      stateTimer = 1;
      if (challengeMode) {
         setupTextPage(366, "", 220, 2);
      } else {
         // One of five messages spaced three apart: 116, 119, 122, 125 or 128.
         setupTextPage(116 + Math.abs(random.nextInt() % 5) * 3, "", 220, 2);
      }

      // updateCommentary decrements before testing, so 3 gives two follow-up comment lines after
      // the first one.
      commentsLeft = 3;
      page = 5;
   }

   /**
    * page is set to 2 after changeScene, and textLines is cleared so no message box stays on the
    * results.
    */
   private static void enterFinalResults() {
      presenterAnim = 22;
      if (challengeMode) {
         challengeStep = 1;
         changeScene(9);
      } else {
         bonusShown = false;
         bonusTimer = 401;
         menuMode = 3;
         changeScene(2);
      }

      textPending = false;
      quotaText = labels[80] + " " + quota + labels[81];
      quotaTextWidth = font.measure(quotaText);
      roundText = labels[79] + " " + round;
      roundTextWidth = font.measure(roundText);
      textLines = null;
      rightSelected = true;
      page = 2;
   }

   private void startPayout() {
      // prizeIndex must be a valid index into prizeValues. Index 0 is taken as stored, and higher
      // indexes are scaled by 100 to match score.
      if (prizeIndex > 0) {
         prize = prizeValues[prizeIndex] * 100;
      } else {
         prize = prizeValues[prizeIndex];
      }

      fromRules = false;
      resultShown = false;
      resultReady = true;
      stateTimer = 0;
      payoutStep = 0;
      changeScene(7);
      this.showPayout = true;
      page = 1;
      stateTimer = 0;
   }

   private void continueAfterResult() {
      stateTimer = 0;
      // A banked score goes straight back to the payout scene instead of starting another round.
      if (scoreBanked) {
         stateTimer = 0;
         changeScene(7);
         this.showPayout = true;
         return;
      }

      this.nextRound();
   }

   private void updateCommentary() {
      if (firstLine + linesPerPage < textLines.length) {
         // Each further page waits until stateTimer passes 20. After the first page, one line is
         // shown per page.
         if (stateTimer > 20) {
            firstLine += linesPerPage;
            stateTimer = 0;
            presenterAnim = 28;
            presenter.reset();
            presenter.setState(presenterAnim, 1);
            linesPerPage = 1;
            textPending = true;
            return;
         }
      } else {
         if (--commentsLeft > 0 && !challengeMode) {
            commentLine++;
            setupTextPage(commentLine, "", 220, 2);
            presenterAnim = 28;
            presenter.reset();
            presenter.setState(presenterAnim, 1);
            return;
         }

         if (stateTimer > 20) {
            if (challengeMode) {
               changeScene(10);
               endingStep = 0;
               this.endingDelay = 6;
               this.endingPhase = 1;
               textPending = false;
               this.startEnding();
               return;
            }

            stateTimer = 0;
            page = 4;
            presenterAnim = 29;
            presenter.setState(presenterAnim, 1);
         }
      }
   }

   private static void updateCursor() {
      if (leftButton.isBusy() && rightButton.isBusy() && !cursorShown) {
         cursorShown = true;
         cursorActor.setState(0, 0);
      }
   }

   private void handleChoiceInput() {
      if (!sliding) {
         if (touchMode) {
            // Touch areas are x 0 to 99 for left and 140 to 239 for right, both at y 276 to 308. A
            // tap selects immediately.
            if (isTappedIn(0, 276, 100, 33)) {
               leftButton.setState(3, 1);
               rightButton.setState(1, 1);
               cursorActor.setLocation(46, 285);
               cursorShown = false;
               rightSelected = false;
            } else if (isTappedIn(140, 276, 100, 33)) {
               leftButton.setState(0, 1);
               rightButton.setState(2, 1);
               cursorActor.setLocation(194 - cursorSprite.getWidth(cursorSprite.frameAt(0, 0)), 285);
               cursorShown = false;
               rightSelected = true;
            }
         } else if (isReleasedIn(0, 276, 100, 33)) {
            // When the pad is released on the side already selected, it confirms by queuing the
            // same key as the confirm button.
            if (rightSelected) {
               leftButton.setState(3, 1);
               rightButton.setState(1, 1);
               cursorActor.setLocation(46, 285);
               cursorShown = false;
               rightSelected = false;
            } else {
               pendingKey = 16416;
            }
         } else if (isReleasedIn(140, 276, 100, 33)) {
            if (!rightSelected) {
               leftButton.setState(0, 1);
               rightButton.setState(2, 1);
               cursorActor.setLocation(194 - cursorSprite.getWidth(cursorSprite.frameAt(0, 0)), 285);
               cursorShown = false;
               rightSelected = true;
            } else {
               pendingKey = 16416;
            }
         }
      }

      // Left/right keys toggle the selection at the end of the method, but only while no slide is
      // running.
      if (!isKeyPressed(4112, false) && !isKeyPressed(8256, false) || sliding) {
         if (isKeyPressed(65536, false) && !sliding) {
            stateTimer = 0;
            changeScene(3);
            menuMode = 1;
            menuCursor = 1;
            return;
         }

         if (isKeyPressed(32768, false)) {
            this.scrollBackPage();
            return;
         }

         if (isKeyPressed(16416, false) && !sliding) {
            if (rightSelected) {
            }

            playEffect(12);
            slideOffset = 0;
            sliding = true;
            return;
         }

         if (sliding) {
            // slide the chosen button off the screen
            boolean finished;
            // While right is selected, the left button is the one moved, and it is done once its
            // offset passes the width of frame 4.
            if (rightSelected) {
               slideOffset += 4;
               finished = slideOffset - 0 > this.buttonSprite.getWidth(this.buttonSprite.frameAt(4, 0));
               leftButton.setLocation(0 - slideOffset, 280);
            } else {
               slideOffset += 4;
               int startX = 240 - this.buttonSprite.getWidth(this.buttonSprite.frameAt(6, 0)) - 0;
               int x = startX + slideOffset;
               // The button starts at 240 minus the width of frame 6. It is done once it passes
               // 240, e.g. width 100 needs 26 steps of 4.
               finished = x > 240;
               rightButton.setLocation(x, 280);
            }

            if (finished) {
               sliding = false;
               // Both buttons go back to their home positions so the next choice screen starts
               // unshifted.
               leftButton.setLocation(0, 280);
               rightButton.setLocation(240 - this.buttonSprite.getWidth(this.buttonSprite.frameAt(6, 0)), 280);
               pose = 0;
               if (rightSelected) {
                  stateTimer = 0;
                  page = 8;
                  presenterAnim = 14;
                  presenter.reset();
                  presenter.setState(presenterAnim, 1);
                  stateTimer = 0;
                  textDirty = true;
                  setupTextPage(-1, getPlatformName(), 220, 2);
                  return;
               }

               // Choosing left banks the current score as the prize. scoreBanked then sends
               // continueAfterResult to payout. The screen still ends on page 8, because page 1 is
               // overwritten below.
               prize = score;
               scoreBanked = true;
               stateTimer = 0;
               page = 1;
               resultReady = true;
               presenterAnim = 14;
               presenter.reset();
               presenter.setState(presenterAnim, 1);
               page = 8;
               stateTimer = 0;
               textDirty = true;
               setupTextPage(-1, getPlatformName() + " " + labels[134], 220, 2);
            }
         }

         return;
      }

      rightSelected = !rightSelected;
      if (rightSelected) {
         leftButton.setState(0, 1);
         rightButton.setState(2, 1);
         cursorActor.setLocation(194 - cursorSprite.getWidth(cursorSprite.frameAt(0, 0)), 285);
      } else {
         leftButton.setState(3, 1);
         rightButton.setState(1, 1);
         cursorActor.setLocation(46, 285);
      }

      cursorShown = false;
      playEffect(23);
   }
}
