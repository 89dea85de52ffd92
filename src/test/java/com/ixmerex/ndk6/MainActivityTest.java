/*
 * Robolectric tests that drive MainActivity and its SpriteView through synthetic touches, key
 * presses and main-looper time, then check the playback position and the text description of a
 * recorded canvas draw. Touch points are given in a 948 by 601 table space and scaled to the
 * display. A box's overlay is predicted by scaling frameTable entries back to pixels. Because
 * drawing can change state, some tests draw twice and check only the second result.
 */
package com.ixmerex.ndk6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import com.wondream.nanyin.jys.R;
import java.security.Permission;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private SpriteView view;

  /**
   * The shadow MediaPlayer must learn the track's length before the activity builds its player, so
   * this runs before setup().
   */
  @Before
  public void launch() {
    // Robolectric's MediaPlayer knows no length of its own; the demo track is told to be 300 s.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://com.wondream.nanyin.jys/" + R.raw.demo),
        new ShadowMediaPlayer.MediaInfo(300000, 0));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The activity's content view holds the SpriteView as its first and only child.
    view = (SpriteView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Touches the screen at a point given in table space. */
  private void touch(double tableX, double tableY) {
    // Scales table coordinates to pixels. For example, tableX 474 on a 948-wide table lands at
    // exactly half of widthPixels.
    float x = (float) (tableX * MainActivity.dm.widthPixels / 948);
    float y = (float) (tableY * MainActivity.dm.heightPixels / 601);
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    // Idling runs whatever the touch posted to the main looper, such as a seek, before the test
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String draw() {
    // The shadow canvas records each draw call as text, so tests match substrings like
    // "drawable/a0 at (0,0)" instead of reading pixels.
    Canvas canvas = new Canvas(Bitmap.createBitmap(MainActivity.dm.widthPixels, MainActivity.dm.heightPixels, Bitmap.Config.ARGB_8888));
    view.draw(canvas);
    return shadowOf(canvas).getDescription();
  }

  /** What the overlay on a row's box, scaled back to the screen, is drawn as. */
  private String overlayOn(int row) {
    // A box is stored as {left, right, top, bottom} in table space, and row indexes stage 0.
    int[] box = view.frameTable[0][row];
    double scaleX = 948.0 / MainActivity.dm.widthPixels, scaleY = 601.0 / MainActivity.dm.heightPixels;
    // Rounds after dividing by the table-to-pixel scale, which is how the view is expected to
    // place the overlay.
    long left = Math.round(box[0] / scaleX), right = Math.round(box[1] / scaleX);
    long top = Math.round(box[2] / scaleY), bottom = Math.round(box[3] / scaleY);
    return "drawable/bit2 at (" + left + "," + top + ") with height=" + (bottom - top) + " and width=" + (right - left);
  }

  private int position() {
    shadowOf(Looper.getMainLooper()).idle();
    return MainActivity.player.getCurrentPosition();
  }

  /** The seek lands on the main looper, whose clock moves on a little with each frame. */
  private void assertPlaysFrom(int ms) {
    int position = position();
    // Allows 500 ms of drift past the seek target, because looper time moves on while frames run.
    assertTrue(position + " is not just past " + ms, position >= ms && position < ms + 500);
    assertTrue(MainActivity.player.isPlaying());
  }

  @Test
  public void launchShowsTheFullScreenPictureWithPlayerAndNativeString() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    int flags = activity.getWindow().getAttributes().flags;
    assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(300000, MainActivity.player.getDuration());
    // The string is expected to come from native code.
    assertEquals("8wslia", MainActivity.retstr);
    assertTrue(draw().contains("drawable/a0 at (0,0) with height=" + MainActivity.dm.heightPixels
        + " and width=" + MainActivity.dm.widthPixels));
  }

  @Test
  public void touchingABoxSeeksToItsStartPlaysAndHighlightsIt() {
    touch(762, 100);
    assertPlaysFrom(82720);
    // The first expectation is written in literal pixels for the default Robolectric display.
    assertTrue(draw().contains("drawable/bit2 at (370,46) with height=15 and width=15"));

    touch(555, 200);
    assertPlaysFrom(157430);
    assertTrue(draw().contains(overlayOn(28)));
  }

  @Test
  public void touchOutsideEveryBoxReplaysTheCurrentFrame() {
    touch(762, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Confirms playback actually advanced, so the later return to 82720 shows a replay and not a
    // stalled player.
    assertTrue(position() > 82720);

    touch(100, 590);
    assertPlaysFrom(82720);
    assertTrue(draw().contains(overlayOn(7)));
  }

  @Test
  public void playbackMovesToTheNextRowAndWrapsAfterTheLast() {
    touch(831, 106);
    // 8800 ms after the touch, playback should have crossed into row 3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8800));
    assertTrue(draw().contains(overlayOn(3)));

    touch(279, 306);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
    // After the last row, playback should wrap to row 0 and restart the track at 0.
    assertTrue(draw().contains(overlayOn(0)));
    assertPlaysFrom(0);
  }

  @Test
  public void idleViewRedrawsAndTurnsFrameDisplayOn() throws InterruptedException {
    shadowOf(view).clearWasInvalidated();
    // A real wall-clock wait, not looper time, is needed before the view shows as invalidated.
    Thread.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(view).wasInvalidated());
    assertTrue(draw().contains(overlayOn(0)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(48));
    // The first draw after the clock jump is discarded, and the second one is checked.
    draw();
    assertTrue(draw().contains(overlayOn(2)));
  }

  @Test
  public void leftEdgeSwitchesStageOnTheSecondDrawAndRewinds() {
    touch(762, 100);
    touch(10, 590);
    // The edge touch also misses every box, so it first replays the current frame.
    assertPlaysFrom(82720);
    assertFalse(draw().contains("drawable/a1"));
    String second = draw();
    assertTrue(second.contains("drawable/a1 at (0,0)"));
    assertTrue(second.contains(overlayOn(0)));
    assertPlaysFrom(0);
  }

  @Test
  public void backPressAndMenuItemExitButKeyRepeatDoesNot() {
    SecurityManager before = System.getSecurityManager();
    // Permits every other check and turns System.exit into a SecurityException that carries the
    // status.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {}

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      // A repeat count of 1 marks a held key. If this exited, the exception would escape and fail
      // the test.
      KeyEvent repeat = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
      activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat);
      assertExits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      RoboMenu menu = new RoboMenu(activity);
      activity.onCreateOptionsMenu(menu);
      assertExits(() -> activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    } finally {
      // Restores the previous manager so later tests can exit the VM normally.
      System.setSecurityManager(before);
    }
  }

  private static void assertExits(Runnable action) {
    try {
      action.run();
      fail("did not exit");
    } catch (SecurityException expected) {
      assertEquals("exit 0", expected.getMessage());
    }
  }

  @Test
  public void hitTestGrowsEachBoxByTenAndReportsAMiss() {
    assertEquals(0, view.hitTest(806, 30));
    assertTrue(view.hitValid);
    assertEquals(2, view.hitTest(855, 131));
    // A miss returns the row count, one past the last valid index, and clears hitValid.
    assertEquals(view.frameTable[0].length, view.hitTest(805, 30));
    assertFalse(view.hitValid);
  }

  @Test
  public void onlyTouchesWithinTwentyOfAnEdgeSwitchAndTheRightEdgeStopsAtTheFirstStage() {
    // At 30 table units from the left edge, this touch is outside the 20-unit switch band.
    touch(30, 590);
    draw();
    assertFalse(draw().contains("drawable/a1"));
    // At 8 units from the right edge of 948, this touch is inside the band.
    touch(940, 590);
    draw();
    assertTrue(draw().contains("drawable/a1"));
    assertEquals(1, view.stage);
  }
}
