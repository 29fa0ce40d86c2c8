/*
 * Slides one view horizontally into or out of its own bounds over 300 ms, easing in and out. The
 * constructor stores a view, a size array and a context, but the two methods read only the view.
 * Each call builds a new TranslateAnimation, starts it on the view, then sets the view's final
 * visibility at once.
 */
package com.solbefen.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ShowHiddenAnimation {
View view;
int[] targetWidthHeight;
 Context context;

public ShowHiddenAnimation(View _view,int[] _targetWidthHeight,Context _context){
	view = _view;
	targetWidthHeight = _targetWidthHeight;
	context = _context;
}


public void showViewFromRight_Left(){
	// X runs from 1.0 to 0.0 of the view's own width, so the view enters from one full width to
	// its right; Y does not move.
	TranslateAnimation animation_show = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);
	animation_show.setInterpolator(new AccelerateDecelerateInterpolator());
	animation_show.setDuration(300);
	animation_show.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			
		}
	});
	view.startAnimation(animation_show);
	// Visibility is set straight after the animation starts, not in onAnimationEnd, whose body is
	// empty.
	view.setVisibility(View.VISIBLE);
	
}

public void hideViewFromLeft_Right(){
	// The reverse of the show animation: X runs from 0 to one full own width to the right.
	TranslateAnimation animation_show = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);
	animation_show.setInterpolator(new AccelerateDecelerateInterpolator());
	animation_show.setDuration(300);
	animation_show.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			
		}
	});
	view.startAnimation(animation_show);
	// GONE is set at once rather than when the animation ends, so layout treats the view as
	// removed immediately.
	view.setVisibility(View.GONE);
	
}

}
