/*
 * Lays out child views left to right and lets a horizontal drag scroll them by whole children.
 * onMeasure wraps children into rows to find the height, while onLayout places every visible child
 * in one row at the top padding. onInterceptTouchEvent turns a drag into a target offset, counted
 * in children, in new_x_offset. The repeating runnable moves x_offset toward that target and
 * requests layout. It animates only between startRepeatingTask and stopRepeatingTask. onLayout
 * moves each child whose index is below x_offset off screen, and records the element width and
 * maximum offset that the drag math uses.
 */
package dk.jalvilio.vnc;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class layoutwrap extends ViewGroup {

	private MySessionActivity mother;
	/**
	 * Largest child height plus vertical spacing from the last onMeasure, returned by gethoejde.
	 */
	private int husk=0;
	public final int gethoejde()
	{
		return husk;
	}

	private int mInterval = 100; // animation step in milliseconds
	private Handler mHandler=null;
	private boolean DEBUG=false;

	// 9999 marks "no touch down in progress"
	private float start_x_down = 9999;
	/**
	 * Value of x_offset when the current drag began, so each move is measured from that point.
	 */
	private int start_offset = 0;
	/**
	 * Width plus spacing of the last child laid out on screen; divides drag pixels into a child
	 * count.
	 */
	private float one_element_width = 1;
	/**
	 * Index of the first child placed on screen; lower indices are laid out at x 9999.
	 */
	private int x_offset = 0;
	private int new_x_offset = 0;
	private int x_offset_max = 200;

	public layoutwrap(Context context) {
		super(context);
	}

	public layoutwrap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Each tick moves x_offset a quarter of the way to the target using integer division, and
	 * snaps to it once the step is zero. From 0 to 10 the steps give 2, 4, 5, 6, 7, then 10. The
	 * finally block reposts the tick whatever happens inside.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override 
		public void run() {
			try
			{
				if(DEBUG) Log.e("layout","timeout "+x_offset+" "+new_x_offset);
				if(x_offset!=new_x_offset)
				{
					int xdiff = (new_x_offset-x_offset)/4;
					if(xdiff==0)
						x_offset=new_x_offset;
					else
						x_offset +=xdiff;

					requestLayout();
				}
			}
			finally
			{
				mHandler.postDelayed(mStatusChecker, mInterval);
			}
		}
	};

	/**
	 * The Handler binds to the calling thread's looper, and the first tick runs at once, then
	 * schedules the next.
	 */
	void startRepeatingTask()
	{
		if(mHandler==null)
			mHandler = new Handler();

		mStatusChecker.run(); 
	}

	/**
	 * Clearing the handler makes the next start create a fresh one.
	 */
	void stopRepeatingTask() 
	{
		if(mHandler!=null)
			mHandler.removeCallbacks(mStatusChecker);
		mHandler=null;
	}  

	public final void set_mother(MySessionActivity xx)
	{
		mother = xx;
	}

	/**
	 * Only tracks drag state: it always returns false, so touches still reach the children.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		final int action = ev.getAction();

		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			return false;
		}

		if(DEBUG) Log.e("layout","ACTION "+action);

		switch (action) {
		case MotionEvent.ACTION_MOVE: 
		{	
			if(DEBUG)Log.e("layout","layoutwrap ACTION_MOVE "+ev.getY());

			// A move above the top edge asks the activity to close the banner.
			if(mother!=null&&ev.getY()<0)
				mother.close_keybanner();

			// No ACTION_DOWN has been recorded, so there is no drag to scroll.
			if(start_x_down==9999)
			{
				return false;
			}

			// Low gives 1, Normal 2, High 4, and any other value 2.
			float speed=1;
			if(myconfig.param_banner_speed.equals("Low")) 
			{
				speed = 1;
			}
			else 
			{
				speed = 2;
			}
			
			if(myconfig.param_banner_speed.equals("Normal")) 
			{
				speed = 2;
			}

			if(myconfig.param_banner_speed.equals("High")) 
			{
				speed = 4;
			}

			// Dragging left gives a positive xdiff and a larger offset. From x 300 to 200 at speed
			// 2 with width 50: 200/50 = 4 children past start_offset, then clamped to
			// 0..x_offset_max.
			float xdiff = start_x_down-ev.getX();
			xdiff=(xdiff*speed);
			if(DEBUG) Log.e("jan","xdiff "+xdiff+"  "+one_element_width);
			// Avoids dividing by a zero element width.
			if(one_element_width==0) return false;
			int xo=(int) (xdiff/one_element_width);
			xo +=start_offset;
			if(xo<0) xo=0;
			if(xo>x_offset_max) xo=x_offset_max;
			new_x_offset=xo;
		}
		break;
		case MotionEvent.ACTION_UP:
		{
			if(DEBUG)Log.e("layout","ACTION_UP");
			start_x_down=9999;
		}
		break;
		case MotionEvent.ACTION_DOWN:
		{
			if(DEBUG)Log.e("layout","ACTION_DOWN");

			start_x_down=ev.getX();
			start_offset=x_offset;
		}
		break;
		}

		return false;
	}

	/**
	 * Each child is measured against the full inner width. A child that would overflow starts a
	 * new row, lowered by the tallest height seen so far, not reset per row. Under UNSPECIFIED the
	 * height is the content height; otherwise it is the available height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// initialize variables

		final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		final int count = getChildCount();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int childHeightMeasureSpec;

		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.AT_MOST);

		int hmax=0;

		// measure each child
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child.getVisibility() != GONE) {
				// Get the maximum size of the child
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				child.measure(MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);


				int bw=child.getMeasuredWidth();

				hmax=Math.max(hmax, child.getMeasuredHeight()+lp.vertical_spacing);
				if(xpos + bw > sizeWidth) {
					xpos = getPaddingLeft();
					ypos += hmax;
				}
				xpos += bw+lp.horizontal_spacing;
			}
		}

		final int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? ypos+hmax : sizeHeight;

		setMeasuredDimension(sizeWidth, height);
		husk=hmax;
	}

	/**
	 * Default children get 1 pixel of spacing on each axis.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(1, 1);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Indices include GONE children, so x_offset counts them when choosing which children go off
	 * screen.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();

		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		if(DEBUG) Log.e("layout","onLayout event xoffset = "+x_offset+" "+count);

		for(int i = 0; i <count; i++) 
		{
			View child=getChildAt(i);

			if(child.getVisibility()!=GONE)
			{
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();

				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// children scrolled out to the left are moved off screen
				if(i<x_offset)
				{
					child.layout(9999, ypos,9999+w, ypos+h);
				}
				else
				{
					child.layout(xpos, ypos,xpos+w, ypos+h);
					xpos +=w+lp.horizontal_spacing;
					one_element_width=w+lp.horizontal_spacing;
				}
			}
		}
		// At the largest offset the last four child indices stay placed in the row.
		x_offset_max =count-4;
	}


	/**
	 * Passes zero width and height to the base class and carries the gaps added after each child.
	 */
	public class LayoutParams extends ViewGroup.LayoutParams {
		public final int horizontal_spacing;
		public final int vertical_spacing;




		public LayoutParams(int horizontal_spacing, int vertical_spacing) {
			super(0,0);

			if(myconfig.is_tablet)
			{
				this.horizontal_spacing = horizontal_spacing;
				this.vertical_spacing = vertical_spacing;
			}
			else
			{
				this.horizontal_spacing = horizontal_spacing;
				this.vertical_spacing = vertical_spacing;
			}
		}
	}


}
