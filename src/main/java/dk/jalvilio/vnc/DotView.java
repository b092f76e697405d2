/*
 * Draws the remote framebuffer held by xvt, scaled into the view and optionally with a local
 * cursor image, and turns touches into pointer events sent through the session activity. place()
 * computes the scale and clamps the pan offsets, and both drawing and touch handling call it, so
 * the two always use the same mapping. Public flags set by the session (hover, hold, lock, right
 * click) decide whether a touch is read as a pan, a pointer move or a click on release.
 */
package dk.jalvilio.vnc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The remote screen, drawn below the key banner (extra_y). zoom_factor is the magnification over
 * showing the whole remote screen: 1.0 shows all of it, larger values magnify, but never beyond
 * one remote pixel to one dp. x_offset and y_offset pan the magnified screen, in view pixels.
 * Touch becomes mouse events at the remote pixel under the finger.
 */
public class DotView extends View
{
    private final MySessionActivity mother;
    private final vncxvt xvt;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    /**
     * Finger travel in pixels below which a touch still counts as a tap rather than a drag.
     */
    private final int touch_slop;

    public boolean hover_mode = false;
    public boolean lock_mode = false;
    public boolean clear_window = false;
    public boolean show_keyboard_flag = false;
    public boolean next_right_click = false;
    public boolean left_hold_down = false;
    /**
     * volatile, so a write from another thread is seen by the UI thread's check in rewrite_screen.
     */
    public volatile boolean paint_update_flag = false;
    public int x_offset = 0;
    public int y_offset = 0;
    public int extra_y = 0;
    public int mouse_x = 0;
    public int mouse_y = 0;
    public float zoom_factor;

    private float down_x;
    private float down_y;
    private int down_x_offset;
    private int down_y_offset;
    private boolean moved;

    public DotView(Context context, MySessionActivity mother, vncxvt xvt)
    {
        super(context);
        this.mother = mother;
        this.xvt = xvt;
        touch_slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Starting at 8 magnifies up to the one-dp cap that place() enforces, so with
        // param_zoomstart the session opens magnified instead of fitted.
        zoom_factor = myconfig.param_zoomstart ? 8.0f : 1.0f;
    }

    /**
     * Called on the UI thread; the screen is drawn at the next frame. A completed update goes to
     * the screen with it, so the server is asked for the next one.
     */
    public void rewrite_screen()
    {
        invalidate();
        if (paint_update_flag)
        {
            // Cleared before the request, so one completed update never asks the server twice.
            paint_update_flag = false;
            mother.update();
        }
    }

    /** Scale of the remote screen in view pixels, with the offsets kept inside the picture. */
    private float place(Bitmap bmp)
    {
        // The height left under the banner, kept at least 1 so a view not yet laid out gives a
        // small positive scale instead of zero.
        int height = Math.max(1, getHeight() - extra_y);
        float fit = Math.min((float) Math.max(1, getWidth()) / bmp.getWidth(), (float) height / bmp.getHeight());
        // Example: a 1920x1080 remote screen in a 1080x1920 view with density 3 and extra_y 0
        // gives fit 0.5625; zoom 8 would give 4.5, but the cap max(0.5625, 3) limits it to 3, so
        // one remote pixel fills one dp. With zoom 1 the scale stays 0.5625.
        float scale = Math.min(fit * zoom_factor, Math.max(fit, getResources().getDisplayMetrics().density));
        // The offset can pan only over the part of the scaled picture wider than the view; with
        // the example above it ranges 0 to 5760 - 1080 = 4680. A picture narrower than the view
        // gives a negative bound, which the max pins to 0.
        x_offset = Math.max(0, Math.min(x_offset, Math.round(bmp.getWidth() * scale) - getWidth()));
        y_offset = Math.max(0, Math.min(y_offset, Math.round(bmp.getHeight() * scale) - height));
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The flag is one-shot: the black fill happens on this draw only.
        if (clear_window)
        {
            canvas.drawColor(Color.BLACK);
            clear_window = false;
        }
        Bitmap bmp = xvt.realbmp;
        // Nothing is drawn until the first framebuffer exists.
        if (bmp == null) return;
        float scale = place(bmp);
        float left = -x_offset;
        float top = extra_y - y_offset;
        dst.set(left, top, left + bmp.getWidth() * scale, top + bmp.getHeight() * scale);
        canvas.drawBitmap(bmp, null, dst, paint);
        Bitmap cursor = xvt.realcursor_bmp;
        if (myconfig.local_mouse && cursor != null)
        {
            // The cursor image goes at the mouse position minus xvt's local_mouse_offset values,
            // in remote pixels, then is scaled and shifted like the screen.
            float cx = left + (mouse_x - xvt.local_mouse_offset_x) * scale;
            float cy = top + (mouse_y - xvt.local_mouse_offset_y) * scale;
            dst.set(cx, cy, cx + cursor.getWidth() * scale, cy + cursor.getHeight() * scale);
            canvas.drawBitmap(cursor, null, dst, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Bitmap bmp = xvt.realbmp;
        if (bmp == null) return true;
        float scale = place(bmp);
        // This inverts the drawing transform and clamps the result to the bitmap, so a touch on
        // the banner or past an edge maps to an edge pixel. Example: with scale 3 and x_offset
        // 300, a touch at x 150 gives (150 + 300) / 3 = 150.
        int x = Math.max(0, Math.min(bmp.getWidth() - 1, (int) ((event.getX() + x_offset) / scale)));
        int y = Math.max(0, Math.min(bmp.getHeight() - 1, (int) ((event.getY() - extra_y + y_offset) / scale)));
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // The start point and offsets are kept, so a pan moves the picture by the finger's
                // total travel since the press.
                down_x = event.getX();
                down_y = event.getY();
                down_x_offset = x_offset;
                down_y_offset = y_offset;
                moved = false;
                if (hover_mode || left_hold_down) pointer(x, y, mother.B_MOVE);
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured as the sum of the x and y distances; once past the slop the gesture
                // stays a drag until the next press, even if the finger comes back.
                if (Math.abs(event.getX() - down_x) + Math.abs(event.getY() - down_y) > touch_slop) moved = true;
                if (hover_mode || left_hold_down)
                {
                    pointer(x, y, mother.B_MOVE);
                }
                else if (moved && !lock_mode)
                {
                    // Dragging right lowers the offset, so the picture follows the finger; place()
                    // then clamps the new offsets to the picture.
                    x_offset = down_x_offset - (int) (event.getX() - down_x);
                    y_offset = down_y_offset - (int) (event.getY() - down_y);
                    place(bmp);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag, or a touch already sent as pointer moves in hover or hold mode, sends no
                // click on release.
                if (moved || hover_mode || left_hold_down) break;
                int button = next_right_click ? mother.B_RIGHT : mother.B_LEFT;
                // The right click choice is one-shot and applies to this tap only.
                next_right_click = false;
                // Press and release at the same remote pixel make one click.
                pointer(x, y, button | mother.B_DOWN);
                pointer(x, y, button | mother.B_UP);
                break;
        }
        // Every event is consumed, so the view keeps getting the rest of the gesture.
        return true;
    }

    private void pointer(int x, int y, int flags)
    {
        // Kept so onDraw can place the local cursor at the last pointer position.
        mouse_x = x;
        mouse_y = y;
        mother.a_mouse_event(x, y, flags);
        invalidate();
    }
}
