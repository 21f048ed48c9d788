/*
 * Text view that sets the Poppins Medium typeface from app assets, whichever of the constructors
 * is called.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomMediumTextView extends AppCompatTextView {

  public CustomMediumTextView(Context context) {
    this(context, null);
  }

  public CustomMediumTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Loaded anew for every instance; a missing asset makes createFromAsset throw.
    this.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Poppins-Medium.ttf"));
  }

}
