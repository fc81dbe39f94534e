/*
 * Animates a LinearLayout panel in and out from the bottom of a RelativeLayout parent. The
 * constructor reads the slide duration from XML and loads a fade animation once. setOpen changes
 * the open flag, the layout params and the visibility, and may start a slide animation. When the
 * panel closes with an animation, it is hidden only when the slide ends, through
 * hideOnEndListener.
 */
package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Class implements a custom view which will slide out from the bottom of 
 * the screen.
 */
public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean open = false;
	private Animation fadeAnimation = null;
	
	/**
	 * Constructor reads the animation duration attribute and loads the fade animation.
	 */
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Retrieve custom attributes from XML 
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );
		// The panel uses 300 ms when the attribute is absent.
		animationDuration = a.getInt( R.styleable.SlidingPanel_animationDuration, 300 );
		// The TypedArray must be recycled after its last read, so the value is copied out first.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
	}	
	
    /**
	 * Saved state for this panel.
	 */
    static class SavedState extends BaseSavedState {
        int state;

        /**
         * Reads fields in the same order that writeToParcel writes them, the superclass state
         * first and then the int; the two must stay in step.
         */
        private SavedState( Parcel in ) {
            super( in );
            state = in.readInt();
        }

        @Override
        public void writeToParcel( Parcel out, int flags ) {
            super.writeToParcel( out, flags );
            out.writeInt( state );
        }
        
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel( Parcel in ) {
                return new SavedState( in );
            }

            @Override
            public SavedState[] newArray( int size ) {
                return new SavedState[size];
            }
        };
    }
	
	public final void setOpen( boolean open, boolean animate ) {

		// Returns early when the state is unchanged, so repeated calls neither reset the layout
		// params nor restart an animation.
		if( open == this.open ) return;
	
		// Reports whether any part of the panel is on screen; an off-screen panel closes at once
		// without animating.
		boolean visible = getLocalVisibleRect( new Rect() );
		Animation slide = null;
		AnimationSet set = new AnimationSet( true );
		
		this.open = open;
		if( open ) {
			// Set margins to fill the layout
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
			params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			setLayoutParams( params );
			
			setVisibility( View.VISIBLE );
			if( animate )
				slide = new TranslateAnimation( 0, 0, getHeight(), 0 );
		}else{
			if( animate && visible ){
				// Slides from its own position down by its height. For example, a 200 px panel
				// ends 200 px lower, and the fade runs alongside it.
				slide = new TranslateAnimation( 0, 0, 0, getHeight() );
				slide.setAnimationListener( hideOnEndListener );				
				set.addAnimation( fadeAnimation );
			}else{
				setVisibility( View.GONE );
			}
		}

		if( animate && slide != null ) {
			
			set.addAnimation(slide);
	
			// A single set-level duration and accelerating interpolator (factor 1.0, slow then
			// faster) govern the whole set.
			set.setDuration( animationDuration );
			set.setInterpolator(new AccelerateInterpolator( 1.0f ));
			startAnimation( set );
		}
	}

	Animation.AnimationListener hideOnEndListener =
	    new Animation.AnimationListener() {
	    	
	        public void onAnimationEnd(Animation animation) {
	        	// Rechecks open, so a panel reopened while it was sliding out stays visible.
	        	if( !open ) setVisibility( View.GONE );
	        }
	
	        public void onAnimationRepeat(Animation animation) {
	        }
	
	        public void onAnimationStart(Animation animation) {
	        }
	    };
}
