/*
 * Adds drag-to-reorder to the list that the parent class builds. When movablePercent is above
 * zero, a touch in the right-hand strip of a row picks that row. Moving the finger over another
 * row swaps the two entries in list and slides their views past each other with short animations.
 * currentLine tracks the dragged row's position, and finished blocks a new swap until both
 * animations of the previous swap end. offset widens the dragged row's hit area after a swap
 * between rows of different heights, and subclasses follow the drag through the moveStart, moving
 * and moveEnd hooks.
 */
package com.belsatec.voipconsole;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class MovableViewActivity extends ViewActivity {
	/**
	 * Divisor of the list width that sizes the drag strip; 0 leaves the list without the touch
	 * listener.
	 */
	protected int movablePercent=0;
	/**
	 * False while a swap animation runs; ACTION_MOVE starts no new swap until it is true again.
	 */
	protected boolean finished=true;
	/**
	 * Position of the row being dragged; it is negative when no drag is active, -2 before any
	 * touch and -1 after a release.
	 */
	private int currentLine=-2;
	/**
	 * Extra pixels given to the dragged row's hit rectangle after a swap; the sign gives the
	 * direction.
	 */
	private int offset=0;

	@Override
	protected void createListView(int listID) {
		super.createListView(listID);
		if (movablePercent>0) {
			listView.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View view, MotionEvent motion) {
					view.performClick();
					switch (motion.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// The strip is the rightmost width/movablePercent pixels, compared
							// with the raw screen X; for example, width 1000 and movablePercent 10
							// give movableX 900.
							int movableX = listView.getWidth()-(listView.getWidth()/movablePercent);
							if ((int)motion.getRawX()>=movableX) {
								currentLine=getPositionFromCoord((int)motion.getX(),(int)motion.getY());
								if (currentLine>=0) {
									moveStart(currentLine);
									listAdapter.notifyDataSetChanged();
								}
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (currentLine>=0) {
								moveEnd(currentLine);
								listAdapter.notifyDataSetChanged();
								currentLine=-1;
							}
							offset=0;
							break;
						case MotionEvent.ACTION_MOVE:
							if (currentLine>=0) {
								int otherline=getPositionFromCoord((int)motion.getX(),(int)motion.getY());
								if (finished && otherline!=currentLine && otherline>=0) {
									swapViews(currentLine,otherline);
									// When the dragged row is shorter than the row it displaced,
									// offset becomes the height gap: negative when moving up,
									// positive when moving down. For example, rows of 100 and 150
									// px moving down give diff -50 and offset 50. Otherwise offset
									// stays 0.
									int diff=getChildHeight(currentLine)-getChildHeight(otherline);
									offset=0;
									if (diff<0) {
										if (otherline<currentLine) offset=diff; else offset=-diff;
									}
									currentLine=otherline;
									moving();
								}
								// Consuming the move while dragging keeps the list from scrolling;
								// without a drag, the list handles the event normally.
								return true;
							} else return false;
					}
					return false;
				}
			});
		}
	}
	/**
	 * Maps list-relative coordinates to an adapter position by testing each visible child's hit
	 * rectangle, last child first, so where rectangles overlap the lower row wins. Returns -1 and
	 * clears offset when no child contains the point.
	 */
	private int getPositionFromCoord(int x, int y) {
		int currentChild=currentLine-listView.getFirstVisiblePosition();
		Rect offsetViewBounds=new Rect();
		for (int i=listView.getChildCount()-1; i>=0; i--) {
			View child=listView.getChildAt(i);
			child.getHitRect(offsetViewBounds);
			// Growing each rectangle by one pixel up and down closes the gaps between rows.
			offsetViewBounds.inset(0,-1);
			// A positive offset extends the dragged row upward and shrinks the row above by the
			// same amount. A negative offset extends the dragged row downward at the cost of the
			// row below, so a small move back does not swap again at once.
			if (offset>0) {
				if (i==currentChild) {
					offsetViewBounds.set(offsetViewBounds.left, offsetViewBounds.top-offset, offsetViewBounds.right, offsetViewBounds.bottom);
				} else if (i==currentChild-1) {
					offsetViewBounds.set(offsetViewBounds.left, offsetViewBounds.top, offsetViewBounds.right, offsetViewBounds.bottom-offset);
				}
			}
			if (offset<0) {
				if (i==currentChild) {
					offsetViewBounds.set(offsetViewBounds.left, offsetViewBounds.top, offsetViewBounds.right, offsetViewBounds.bottom-offset);
				} else if (i==currentChild+1) {
					offsetViewBounds.set(offsetViewBounds.left, offsetViewBounds.top-offset, offsetViewBounds.right, offsetViewBounds.bottom);
				}
			}
			if (offsetViewBounds.contains(x,y)) return i+listView.getFirstVisiblePosition(); 
		}
		offset=0;
		return -1;
	}
	/**
	 * Returns the height of the child view that shows the given adapter position; the position
	 * must be visible, because getChildAt is indexed from the first visible row.
	 */
	private int getChildHeight(int position) {
		int childIndex=position-listView.getFirstVisiblePosition();
		View child=listView.getChildAt(childIndex);
		return child.getHeight();
	}
	/**
	 * Exchanges two entries of list and slides each of the two child views by its own height
	 * toward the other row over 40 ms; both positions must be visible. The adapter is refreshed
	 * only after the animations, so the views show the old content while they move.
	 */
	protected void swapViews(int firstPosition, int secondPosition) {
		// child views are indexed relative to the first visible row
		final View first=listView.getChildAt(firstPosition-listView.getFirstVisiblePosition());
		final View second=listView.getChildAt(secondPosition-listView.getFirstVisiblePosition());
		int multiplyFirst=-first.getHeight();
		int multiplySecond=second.getHeight();
		// Dragging downward flips both signs; for example, heights 100 and 150 with the second row
		// below give translations of +100 and -150.
		if (secondPosition>firstPosition) {
			multiplyFirst=-multiplyFirst;
			multiplySecond=-multiplySecond;
		}
		final ArrayList<String> firstList=list.get(firstPosition);
		final ArrayList<String> secondList=list.get(secondPosition);
		list.set(firstPosition,secondList);
		list.set(secondPosition,firstList);
		Animation firstAnimation=new TranslateAnimation(0,0,0,multiplyFirst);
		firstAnimation.setDuration(40);
		// The first animation to end only sets finished back to true; the second then finds it
		// true and does the single adapter refresh and animation clearing.
		finished=false;
		firstAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (finished) {
					listAdapter.notifyDataSetChanged();
					first.clearAnimation();
					second.clearAnimation();
				}
				finished=true;
			}
		});
		Animation secondAnimation=new TranslateAnimation(0,0,0,multiplySecond);
		secondAnimation.setDuration(40);
		secondAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (finished) {
					listAdapter.notifyDataSetChanged();
					first.clearAnimation();
					second.clearAnimation();
				}
				finished=true;
			}
		});
		first.startAnimation(firstAnimation);
		second.startAnimation(secondAnimation);
	}
	/**
	 * Hooks for subclasses, empty here: they run when a drag starts, after each swap and when the
	 * drag ends. An adapter refresh follows moveStart and moveEnd but not moving.
	 */
	protected void moveStart(int position) {}
	protected void moving() {}
	protected void moveEnd(int position) {}
}
