import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sheet at a position. The constructor puts the sprite in the canvas
 * pool, which calls update() once per game tick; release() takes it out again.
 */
public class Sprite {
   /** The sheet whose frames are played; the pool takes only sprites where it is non-null. */
   public SpriteSheet animSheet;
   /** Current animation id, -1 for none. */
   public int currentAnim = -1;
   /** Current aframe of the animation. */
   public int currentFrame;
   /** Position in the canvas pool, -1 when not pooled. */
   public int slot = -1;

   private int x, y;
   private int ticks;
   private int loops;
   private boolean finished;

   public Sprite(SpriteSheet sheet) {
      animSheet = sheet;
      GameCanvas.addAnimation(this);
   }

   /**
    * Starts animation anim from its first aframe, unless it is already the current one. loops
    * is the number of plays, 0 for forever; after the last play the sprite stays on the last
    * aframe and is finished.
    */
   public void setAnimation(int anim, int loops) {
      if (anim != currentAnim) {
         currentAnim = anim;
         this.loops = loops;
         currentFrame = 0;
         ticks = 0;
         finished = false;
      }
   }

   public void reset() {
      currentAnim = -1;
      currentFrame = 0;
      ticks = 0;
      finished = false;
   }

   /** Advances one game tick. */
   public void update() {
      if (currentAnim < 0 || finished || animSheet == null) {
         return;
      }
      int n = animSheet.getAnimLength(currentAnim);
      if (++ticks < animSheet.getDuration(currentAnim, currentFrame)) {
         return;
      }
      ticks = 0;
      if (currentFrame + 1 < n) {
         currentFrame++;
      } else if (loops == 1) {
         finished = true;
      } else {
         if (loops > 1) {
            loops--;
         }
         currentFrame = 0;
      }
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void paint(Graphics g) {
      if (currentAnim >= 0 && animSheet != null) {
         animSheet.drawFrame(g, currentAnim, currentFrame, x, y, 0, 0, 0);
      }
   }

   public boolean isFinished() {
      return finished;
   }

   public void release() {
      if (slot >= 0) {
         GameCanvas.removeAnimation(slot);
      }
      slot = -1;
   }

   /** Number of aframes of the current animation. */
   public int getFrameCount() {
      return currentAnim < 0 || animSheet == null ? 0 : animSheet.getAnimLength(currentAnim);
   }
}
