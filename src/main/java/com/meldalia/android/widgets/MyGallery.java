package com.meldalia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {
    public MyGallery(Context context, AttributeSet attrs_xml) {
       super(context, attrs_xml);
    }
    
    /**
     * Must be set through setNumberPages before the first fling, because unboxing a null here
     * throws.
     */
    private Integer numb;
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                       float velocityY) {
    	// based on the number of pages to adjust the 'velocity x'
    	Float velocity = velocityX;
    	
    	// With fewer than 25 pages the fling speed is halved. Otherwise it drops by a third, so
    	// 900 becomes 450 or 600.
    	if(numb < 25){
    		velocity = velocity - (velocity/2);
    	}else{
    		velocity = velocity - (velocity/3);
    	}
    	// call OnFling with re-calculation of the 'velocity x'
    	return super.onFling(e1, e2, velocity, velocityY);
    }
    
    public void setNumberPages(Integer nPages){
    	numb = nPages;
    }

    
}
